package com.rallelix.android.weathes.forecast;

import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.util.Date;

public class LatestObservations {
	/** The log. */
	private static TagLogger log = FileLogger.getLogger(LatestObservations.class
			.getSimpleName());
	
	private String sourceId; 
	private int temperature;
	private double windSpeed;
	private int windDirection;
	private int pressure;
	private double dewPoint;
	private int humidity;
	private double visibility;
	private int cloudCover;
	private int weatherCode;
	private String symbol;
	
	/** The comment. */
	private String comment;
	
	/** The start date. */
	private Date startDate;
	
	/** The end date. */
	private Date endDate;

	/** The valid from. */
	private Date validFrom;

	/** The valid to. */
	private Date validTo;
	
	/**
	 * Instantiates a new latest observations.
	 * 
	 * @param startDate
	 *            the start date
	 * @param endDate
	 *            the end date
	 * @param sourceId
	 *            the source id
	 * @param temperature
	 *            the temperature
	 * @param windSpeed
	 *            the wind speed
	 * @param windDirection
	 *            the wind direction
	 * @param pressure
	 *            the pressure
	 * @param dewPoint
	 *            the dew point
	 * @param humidity
	 *            the humidity
	 * @param visibility
	 *            the visibility
	 * @param cloudCover
	 *            the cloud cover
	 * @param weatherCode
	 *            the weather code
	 * @param symbol
	 *            the symbol
	 * @param validFrom
	 *            the valid from
	 * @param validTo
	 *            the valid to
	 * @param comment
	 *            the comment
	 */
	public LatestObservations(final Date startDate, final Date endDate, final String sourceId,
			final int temperature, final double windSpeed, final int windDirection,
			final int pressure, final double dewPoint, final int humidity,
			final double visibility, final int cloudCover, final int weatherCode,
			final String symbol, final Date validFrom,
			final Date validTo, final String comment) {
		super();
		
		this.startDate = startDate;
		this.endDate = endDate;
		this.sourceId = sourceId;
		this.temperature = temperature;
		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
		this.pressure = pressure;
		this.dewPoint = dewPoint;
		this.humidity = humidity;
		this.visibility = visibility;
		this.cloudCover = cloudCover;
		this.weatherCode = weatherCode;
		this.symbol = symbol;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.comment = comment;
 	}
	
	/**
	 * Parses a '#'-separated observations record.
	 * 
	 * @param text
	 *            the text
	 * @return the latest observations, or null if the record is invalid
	 */
	public static LatestObservations parse(final String text) {
        // Holds null when the record is rejected for too few fields or a malformed date pair; a
        // bad numeric field returns null directly from the catch.
        LatestObservations result;
        
        log.error("LatestObservations.parse");
		String[] parts;
		// String.split drops trailing empty strings, so a record ending in empty fields yields
		// fewer parts and may fall under the 14-element minimum.
		parts = text.split("#");
                log.debug("Split parts: "+parts.length);
                
                //Too few elements for a complete record.
                if(parts.length < 14) {
                    log.error("LatestObservations.parse: only "+parts.length+" elements");
                    result = null;
                }
                else {
                    //Start and end dates, separated by ':'
                    String[] datelatestobservations;
                    // The first field must hold exactly two dates joined by ':'; a date format
                    // that itself contains ':' would produce more pieces and be rejected.
                    datelatestobservations = parts[0].split(":");
                    if(datelatestobservations.length != 2) {
                        log.error("LatestObservations.parse: only "+datelatestobservations.length+" dates");
                        result = null;
                    }
                    else{
        		Date startDate = WeatherStorage.parseDate(datelatestobservations[0]);
        		Date endDate = WeatherStorage.parseDate(datelatestobservations[1]);
		
                        int temperature = 0;
                        double windSpeed = 0;
                        int windDirection = 0;
                        int pressure = 0;
                        double dewPoint = 0;
                        int humidity = 0;
                        double visibility = 0;
                        int cloudCover = 0;
                        int weatherCode = 0;
                        // Tracks the field being parsed so the catch can log which text failed.
                        String parse = null;
                        String sourceId;
                        String symbol;
                        
		//empty numeric fields default to 0
		try {
                        sourceId = parts[1];
			parse = parts[2];
			// An empty field keeps the default of 0, so a stored 0 cannot be told apart from a
			// missing value.
			if (parse.length() > 0){
			temperature = Integer.parseInt(parts[2]);
                        }
			parse = parts[3];
			if (parse.length() > 0){
			windSpeed = Double.parseDouble(parts[3]);
                        }
			parse = parts[4];
			if (parse.length() > 0){
			windDirection = Integer.parseInt(parts[4]);
                        }
			parse = parts[5];
			if (parse.length() > 0){
			pressure = Integer.parseInt(parts[5]);
                        }
			parse = parts[6];
			if (parse.length() > 0){
			dewPoint = Double.parseDouble(parts[6]);
                        }
			parse = parts[7];
			if (parse.length() > 0){
			humidity = Integer.parseInt(parts[7]);
                        }
			parse = parts[8];
			if (parse.length() > 0){
			visibility = Double.parseDouble(parts[8]);
                        }
			parse = parts[9];
			if (parse.length() > 0){
			cloudCover = Integer.parseInt(parts[9]);
                        }
			parse = parts[10];
			if (parse.length() > 0){
			weatherCode = Integer.parseInt(parts[10]);
                        }
			// The symbol is kept as raw text and may be empty.
			symbol = parts[11];
		} catch (final NumberFormatException e) {

			log.error("LatestObservations.parse: could not parse: '" + parse + "'");
			return null;
		}
			// Valid-from and valid-to are parsed after the numeric fields and outside the try, so
			// they do not go through the NumberFormatException handler.
			Date validFrom = WeatherStorage.parseDate(parts[12]);
			Date validTo = WeatherStorage.parseDate(parts[13]);
			String comment = "";
			// Only field 14 is read as the comment; any fields beyond it are ignored.
			if (parts.length != 14){
				comment = parts[14];
			}
			result = new LatestObservations(startDate, endDate, sourceId, temperature, windSpeed, windDirection, pressure, dewPoint, humidity, visibility, cloudCover, weatherCode, symbol, validFrom, validTo, comment);
                    }
                }
		return result;
	}
	/**
	 * Gets the end date.
	 * 
	 * @return the end date
	 */
	public Date getEndDate() {
		return this.endDate;
	}
	/**
	 * Gets the start date.
	 * 
	 * @return the start date
	 */
	public Date getStartDate() {
		return this.startDate;
	}
	
	/**
	 * Gets the temperature.
	 * 
	 * @return the temperature
	 */
	public int getTemperature() {
		return this.temperature;
	}
	
	public double getWindSpeed() {
		return this.windSpeed;
	}
	
	public int getWindDirection() {
		return this.windDirection;
	}
	
	public int getPressure() {
		return this.pressure;
	}
	
	public double getDewPoint() {
		return this.dewPoint;
	}
	
	public int getHumidity() {
		return this.humidity;
	}
	
	public double getVisibility() {
		return this.visibility;
	}
	
	public int getCloudCover() {
		return this.cloudCover;
	}
	
	public int getWeatherCode() {
		return this.weatherCode;
	}
	
	public String getSymbol() {
		return this.symbol;
	}
	
	public String getComment() {
		return this.comment;
	}
}
