package com.rallelix.android.weathes.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes user preferences kept in the "Rallelix_prefs" shared preferences.
 * Values that are not stored yet are taken from the built-in defaults.
 */
public class PreferenceStore {

	/**
	 * Each default's type also picks the typed SharedPreferences getter; a key missing here
	 * returns null from getPreference.
	 */
	private static final Map defaults = new HashMap();
	static {
		defaults.put("active_location", "");
		defaults.put("longitude", new Float(-1000));
		defaults.put("latitude", new Float(-1000));
		defaults.put("location", "Unknown");
		defaults.put("measure", "metric");
		defaults.put("favourites_instructions", false);
		defaults.put("expanded_groups", "");
		defaults.put("rain", "single");
		defaults.put("cloud", "single");
		defaults.put("last_alarm_tick", new Long(0));
		defaults.put("last_successful_widget_update", new Long(0));
		defaults.put("widget_refresh_interval", "60");
		defaults.put("alarm_enabled", false);
		// Kept as Integer, so this value is read with getInt.
		defaults.put("last_nav_menu", 0);
		defaults.put("tc_accepted", false);
	}
	private Context context;
	private SharedPreferences prefs;
	private static PreferenceStore instance = null;
	private static TagLogger log = FileLogger.getLogger(PreferenceStore.class.getSimpleName());
	
	
	/**
	 * Constructor
	 * @param context Context used to open the preferences
	 */
	private PreferenceStore(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("Rallelix_prefs", Context.MODE_PRIVATE);
		// Empty commit writes the file to storage right away, before any defaults are applied.
		prefs.edit().commit();
		initPreferences();
	}
	
	
	/**
	 * Factory for preference store
	 * 
	 * @param context Context used when the store is created
	 * @return PreferenceStore instance
	 */
	public static PreferenceStore getInstance(Context context) {

		// Not synchronized; the first caller's context is kept for the life of the process.
		if(instance == null)
			instance = new PreferenceStore(context);
				
		return instance;
	}

	
	/**
	 * Set preference (String, Boolean, Integer, Long or Float)
	 * 
	 * @param key Preference key
	 * @param value New value
	 */
	public void setPreference(String key, Object value) 
	{
		log.debug("setPreference - key:" + key);
		
		if(prefs == null) 
		{
			log.error("setPreference - preference set is null!");
			return;
		}
		
		Editor editor = prefs.edit();

		// Values of any other type, including null, are ignored and only an empty commit happens.
		if(value instanceof String)
			editor.putString(key, (String)value);
		else if(value instanceof Boolean)
			editor.putBoolean(key, (Boolean)value);
		else if(value instanceof Integer)
			editor.putInt(key, (Integer)value);
		else if(value instanceof Long)
			editor.putLong(key, (Long)value);
		else if(value instanceof Float)
			editor.putFloat(key, (Float)value);
		
		// commit writes synchronously on the calling thread, which can block it.
		editor.commit();
	}


	/**
	 * Get preference, typed by its default value
	 * @param key
	 * @return Loaded preference
	 */
	public Object getPreference(String key) 
	{
		if(prefs == null) 
		{
			log.error("getPreference - preference set is null!");
			return null;
		}
				
		Object result = defaults.get(key);
		
		// A key stored with a different type than its default makes the typed getter throw
		// ClassCastException.
		if(result instanceof String)
			result = prefs.getString(key, (String)result);
		else if(result instanceof Boolean)
			result = prefs.getBoolean(key, (Boolean)result);
		else if(result instanceof Integer)
			result = prefs.getInt(key, (Integer)result);
		else if(result instanceof Long)
			result = prefs.getLong(key, (Long)result);
		else if(result instanceof Float)
			result = prefs.getFloat(key, (Float)result);
		
		return result;
	}

	
	/**
	 * Get preference stored under prefix + key, typed by the default value of key
	 * @param prefix
	 * @param key
	 * @return Loaded preference
	 */
	public Object getPrefixedPreference(String prefix, String key) 
	{
		if(prefs == null) 
		{
			log.error("getPreference - preference set is null!");
			return null;
		}
		
		Object result = defaults.get(key);
		
		if(result instanceof String)
			result = prefs.getString(prefix + key, (String)result);
		else if(result instanceof Boolean)
			result = prefs.getBoolean(prefix + key, (Boolean)result);
		else if(result instanceof Integer)
			result = prefs.getInt(prefix + key, (Integer)result);
		else if(result instanceof Long)
			result = prefs.getLong(prefix + key, (Long)result);
		else if(result instanceof Float)
			result = prefs.getFloat(prefix + key, (Float)result);
		
		return result;
	}

	
	/**
	 * isKeyExist
	 * @param key
	 * @return true, if key exist
	 */
	public boolean keyExists(String key) 
	{
		log.debug("isKeyExists - key:" + key);

		if(prefs == null) 
		{
			log.error("isKeyExists - preference set is null!");
			return false;
		}
				
		// True only for values actually written; defaults do not count.
		return prefs.contains(key);
	}
	
	
	/**
	 * initPreferences
	 */
	private void initPreferences()
	{
		// Init measure preference if not set yet
		if(prefs.getString("measure", null) == null)
		{
			log.error("Preference measure init started");
			
			if(!detectMeasureFromSim())
			{
				applyDefaultMeasure();
			}
		}
		
		// Use animation mode on API level 14 and above, unless a mode is already stored
		if (Build.VERSION.SDK_INT >= 14)
		{
			if (!keyExists("rain"))
				setPreference("rain", "animation");
			if (!keyExists("cloud"))
				setPreference("cloud", "animation");
		}
	}


	/**
	 * Detect measure (metric or imperial) from sim card if possible
	 * @return true, if measure detected 
	 */
	private boolean detectMeasureFromSim()
	{
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) 
		{
			final TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// Only a ready SIM gives a country code; every other state falls through to the
			// localized default.
			switch (tMgr.getSimState())
			{
			case TelephonyManager.SIM_STATE_READY:

				String simCountry = tMgr.getSimCountryIso();
				log.debug("simCountry: " + simCountry);
				
				// Any non-null country, even an unlisted one, counts as detected and sets
				// "metric".
				if(simCountry != null)
				{
					if(
							simCountry.equalsIgnoreCase("uk") ||
							simCountry.equalsIgnoreCase("gb") ||
							simCountry.equalsIgnoreCase("ie")
							)
					{
						setPreference("measure", "imperial");
					}
					else if(simCountry.equalsIgnoreCase("us"))
					{
						setPreference("measure", "us");
					}
					else if(
							simCountry.equalsIgnoreCase("ca") ||
							simCountry.equalsIgnoreCase("de") ||
							simCountry.equalsIgnoreCase("fr") ||
							simCountry.equalsIgnoreCase("za") ||
							simCountry.equalsIgnoreCase("it") ||
							simCountry.equalsIgnoreCase("nl") ||
							simCountry.equalsIgnoreCase("es") ||
							simCountry.equalsIgnoreCase("pt") ||
							simCountry.equalsIgnoreCase("eg")
							)
					{
						setPreference("measure", "metrickmh");
					}
					else
					{
						setPreference("measure", "metric");
					}

					return true;
				}
			}
		}

		return false;
	}


	private void applyDefaultMeasure()
	{
		int ind = 0;

		// get default measure index value from localization
		String measureInd = context.getString(R.string.defaultUnitsIndex);
		try
		{
			// On a parse failure ind stays 0, the first entry of the measure values.
			ind = Integer.parseInt(measureInd);
		}
		catch (NumberFormatException e)
		{
			log.warning("Localization error, '" +
					measureInd + "' is not a number");
		}

		setPreferenceFromArray("measure", R.array.preference_measure_values, ind);
	}
	
	
	private void setPreferenceFromArray(String key, int arrayId, int index)
	{
		// Throws ArrayIndexOutOfBoundsException when the localized index is past the array end.
		setPreference(key, context.getResources().getStringArray(arrayId)[index]);
	}
	

}
