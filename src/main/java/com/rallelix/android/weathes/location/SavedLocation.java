package com.rallelix.android.weathes.location;

import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

public class SavedLocation {
	/** The log. */
	private static TagLogger log = FileLogger.getLogger(SavedLocation.class
			.getSimpleName());
	
	/** The location. */
	private LocationParcelable location = null;
	
	/** The symbol. */
	private String symbol = null;
	
	/** The temperature. */
	private String temperature = null;
	
	/** The summary. */
	private String summary = null;
	
	/** The obsolete. */
	private boolean obsolete = false;
	
	/** The temperature colour. */
	private int temperatureColor = 0;
	
	/**
	 * Create a new SavedLocation with a LocationParcelable
	 * 
	 * @param location
	 *            the location
	 */
	public SavedLocation(LocationParcelable location) {
		this.location = location;
	}
	
	/**
	 * Gets the location.
	 * 
	 * @return the location
	 */
	public LocationParcelable getLocation() {
		return location;
	}
	
	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return location.getName();
	}
	
	/**
	 * Sets the symbol.
	 * 
	 * @param symbol
	 *            the symbol
	 */
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	
	/**
	 * Gets the symbol.
	 * 
	 * @return the symbol
	 */
	public String getSymbol() {
		return symbol;
	}
	
	/**
	 * Sets the temperature.
	 * 
	 * @param temperature
	 *            the temperature
	 */
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}
	
	/**
	 * Gets the temperature.
	 * 
	 * @return the temperature
	 */
	public String getTemperature() {
		return temperature;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	/**
	 * Gets the summary.
	 * 
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}
	
	/**
	 * Checks if is obsolete.
	 * 
	 * @return true, if is obsolete
	 */
	public boolean isObsolete() {
		return obsolete;
	}
	
	/**
	 * Sets the obsolete.
	 * 
	 * @param obsolete
	 *            the obsolete
	 */
	public void setObsolete(boolean obsolete) {
		this.obsolete = obsolete;
	}
	
	/**
	 * Gets the temperature colour.
	 * 
	 * @return the temperature colour
	 */
	public int getTemperatureColor() {
		return temperatureColor;
	}
	
	/**
	 * Sets the temperature colour.
	 * 
	 * @param temperatureColor
	 *            the temperature colour
	 */
	public void setTemperatureColor(int temperatureColor) {
		this.temperatureColor = temperatureColor;
	}
	
	/**
	 * Parses a saved location from a '#'-separated line.
	 * 
	 * @param str
	 *            the line
	 * @return the saved location, or null if the line is invalid
	 */
	public static SavedLocation parse(String str) {
		SavedLocation result = null;
		int len = 3;
		String[] split = str.split("#");
		// The three-field form stores longitude before latitude, the reverse of the constructor's
		// argument order.
		if (split.length == len) { // name, longitude, latitude
			try {
				String name = split[0];
				String longitude = split[1];
				String latitude = split[2];
				double longituded = Double.parseDouble(longitude);
				double latituded = Double.parseDouble(latitude);
				LocationParcelable parcelable = new LocationParcelable(name,
						latituded, longituded);
				result = new SavedLocation(parcelable);
			} catch (NumberFormatException e) {
				log.warning("Invalid line: '" + str + "'");
			}
		} else if (split.length == 6) { // LocationParcelable string
			// A malformed six-field line gives a SavedLocation wrapping null, which later fails in
			// getName or equals.
			LocationParcelable parceled = LocationParcelable.parse(str);
			result = new SavedLocation(parceled);
		}
		return result;
	}
	
	/**
	 * Null symbol, temperature or summary values print as "null".
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(location.toString()).append(" ").append(symbol).append(" ");
		result.append(temperature).append(" ");
		result.append(summary).append(" ");
		result.append("obsolote: ").append(obsolete).append(" ");
		
		return result.toString();
	}
	
	/**
	 * Write out in the format the Parcelable wants.
	 * 
	 * @return the string
	 */
	public String toParcelString() {
		return location.toString();
	}
	
	/**
	 * Two saved locations are equal when their locations are equal.
	 * 
	 * @param other
	 *            the other object
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (!(other instanceof SavedLocation)) {
			result = false;
		} else {
			SavedLocation rhs = (SavedLocation) other;
			result = location.equals(rhs.location);
		}
		return result;
	}
}
