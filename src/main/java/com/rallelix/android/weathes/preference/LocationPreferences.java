/*
 * Caches one LocationParcelable per widget id in a static SparseArray, with id -1 standing for the
 * active location. Each getter loads from PreferenceStore when the cache has nothing for the id.
 * It then returns a field of the cached location, or a sentinel when nothing is stored: -1 for the
 * id, null for strings, -1000 for coordinates. setLocation writes a serialized location and caches
 * a copy parsed back from the store.
 */
package com.rallelix.android.weathes.preference;

import android.util.SparseArray;

import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.location.LocationParcelable;

/**
 * Stores & reads last known location from preferences
 *
 */
public class LocationPreferences {

	private static TagLogger log = FileLogger.getLogger(LocationPreferences.class.getSimpleName());
	
	/**
	 * Keyed by widget id. A load that finds nothing stores null, which get() cannot tell apart
	 * from a missing entry, so every later call loads again.
	 */
	private static SparseArray	locations = new SparseArray();
	
	
	/**
	 * getActiveLocation 
	 * @return location
	 */
	public static LocationParcelable getActiveLocation() {
		
		// -1 makes loadLocation read the keys without a widget prefix.
		return getLocation(-1);
	}


	/**
	 * getLocation
	 * @return location
	 */
	public static LocationParcelable getLocation(int widgetId) {
		
		if(locations.get(widgetId) == null)
			loadLocation(widgetId);
		
		return (LocationParcelable) locations.get(widgetId);
	}

	
	/**
	 * getActiveId
	 * @return location id
	 */
	public static long getActiveId() {
		
		return getId(-1);
	}

	
	/**
	 * getId 
	 * @return location id
	 */
	public static long getId(int widgetId) {

		if(locations.get(widgetId) == null)
			loadLocation(widgetId);
		
		// Checked again because loadLocation stores null when neither the serialized nor the
		// separate location keys exist.
		if(locations.get(widgetId) == null)
			return -1;
		else
			return ((LocationParcelable)locations.get(widgetId)).getLocationId();
	}

	
	/**
	 * getActiveName
	 * @return location name
	 */
	public static String getActiveName() {
		
		return getName(-1);
	}


	/**
	 * getName
	 * @return location name
	 */
	public static String getName(int widgetId) {

		if(locations.get(widgetId) == null)
			loadLocation(widgetId);
		
		if(locations.get(widgetId) == null)
			return null;
		else
			return ((LocationParcelable)locations.get(widgetId)).getName();
	}

	
	/**
	 * getActiveAddress
	 * @return location address
	 */
	public static String getActiveAddress() {
		
		return getAddress(-1);
	}

	
	/**
	 * getAddress 
	 * @return location address
	 */
	public static String getAddress(int widgetId) {

		if(locations.get(widgetId) == null)
			loadLocation(widgetId);
		
		if(locations.get(widgetId) == null)
			return null;
		else
			return ((LocationParcelable)locations.get(widgetId)).getAddress();
	}

	
	/**
	 * getActiveLatitude
	 * @return location latitude
	 */
	public static double getActiveLatitude() {
		
		return getLatitude(-1);
	}

	
	/**
	 * getLatitude 
	 * @return location latitude
	 */
	public static double getLatitude(int widgetId) {

		if(locations.get(widgetId) == null)
			loadLocation(widgetId);
		
		// -1000 lies outside the valid latitude range of -90 to 90, so callers can tell that no
		// location is stored.
		if(locations.get(widgetId) == null)
			return -1000d;
		else
			return ((LocationParcelable)locations.get(widgetId)).getLatitude();
	}
	

	/**
	 * getActiveLongitude
	 * @return location longitude
	 */
	public static double getActiveLongitude() {
		
		return getLongitude(-1);
	}

	
	/**
	 * getLongitude 
	 * @return location longitude
	 */
	public static double getLongitude(int widgetId) {

		if(locations.get(widgetId) == null)
			loadLocation(widgetId);
		
		if(locations.get(widgetId) == null)
			return -1000d;
		else
			return ((LocationParcelable)locations.get(widgetId)).getLongitude();
	}

	
	/**
	 * Loads location from preferences
	 * @param widgetId id of widget, -1 for active location
	 */
	private static void loadLocation(int widgetId) {
		
		LocationParcelable loc = null;
		String index = "";
	
		// Example: widget 7 reads "7_active_location" and "7_location"; -1, or any other negative
		// id, reads the unprefixed keys.
		if(widgetId > -1)
			index = widgetId + "_";
				
		PreferenceStore prefs = PreferenceStore.getInstance(RallelixWeatherApplication.getInstance());

		if(!prefs.keyExists(index + "active_location"))
		{
			// Only the "location" key is checked. Latitude or longitude missing under the prefix
			// fall back to the -1000 defaults in PreferenceStore.
			if(prefs.keyExists(index + "location"))
			{
				loc = new LocationParcelable(
						(String)prefs.getPrefixedPreference(index, "location"),
						((Float)prefs.getPrefixedPreference(index, "latitude")).floatValue(), 
						((Float)prefs.getPrefixedPreference(index, "longitude")).floatValue());
			}
		}
		else
		{
			// The serialized "active_location" string takes priority over the separate name and
			// coordinate entries.
			loc = LocationParcelable.parse((String
					)prefs.getPrefixedPreference(index, "active_location"));				
		}

		locations.put(widgetId, loc);
	}

	
	public static void setActiveLocation(LocationParcelable parcelable) {
		
		setLocation(-1, parcelable);
	}
	
	
	public static void setLocation(int widgetId, LocationParcelable parcelable) {
		String index = "";
	
		if(widgetId > -1)
			index = widgetId + "_";
				
		PreferenceStore prefs = PreferenceStore.getInstance(RallelixWeatherApplication.getInstance());

		prefs.setPreference(index + "active_location", parcelable.toString());
		
		// Caches the value parsed back from the string just written, not the caller's object, so
		// the cache matches what a later load would produce.
		locations.put(widgetId, LocationParcelable.parse(
				(String)prefs.getPrefixedPreference(index, "active_location")));
	}
}
