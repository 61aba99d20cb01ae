/*
 * Holds one day's forecast values and builds them from a '#'-separated text record through parse,
 * which returns null on malformed input. Getters exist for local time, temperatures, wind, symbol
 * and summary. UTC time, rain, rain probability, humidity, sunrise and sunset are reachable only
 * through toString.
 */
package com.rallelix.android.weathes.forecast;

import java.util.Date;

import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.util.FileLogger;

public class DailyForecast {
  private static TagLogger log = FileLogger.getLogger(DailyForecast.class.getSimpleName());

  /**
   * The record carries both stamps; getLocalTime exposes only the local one, which callers use for
   * day matching.
   */
  private Date utcTime;
  private Date localTime;

  private int minTemperature;
  private int maxTemperature;
  private int windSpeed;
  private int windDirection;
  private double rain;
  private int rainProbability;
  private String symbol;
  private int relativeHumidity;
  private Date sunrise;
  private Date sunset;
  private String summary;

  public DailyForecast(Date utcTime, Date localTime, int minTemperature, int maxTemperature, int windSpeed, int windDirection, double rain, int rainProbability, String symbol, int relativeHumidity, Date sunrise, Date sunset, String summary) {
    this.utcTime = utcTime;
    this.localTime = localTime;
    this.minTemperature = minTemperature;
    this.maxTemperature = maxTemperature;
    this.windSpeed = windSpeed;
    this.windDirection = windDirection;
    this.rain = rain;
    this.rainProbability = rainProbability;
    this.symbol = symbol;
    this.relativeHumidity = relativeHumidity;
    this.sunrise = sunrise;
    this.sunset = sunset;
    this.summary = summary;
  }

  /**
   * Record layout: field 0 is "utc:local", fields 1–6 are min temp, max temp, wind speed, wind
   * direction, rain (decimal) and rain probability, 7 is the symbol, 8 is humidity, 9 and 10 are
   * sunrise and sunset, and an optional field 11 is the summary.
   */
  public static DailyForecast parse(String str) {

    String[] tokens = str.split("#");

    if (tokens.length < 11) {
      log.error("DailyForecast.parse: only " + tokens.length + " elements");
      return null;
    }
    String[] times = tokens[0].split(":");

    // Exactly two parts are required, so neither date string may itself contain a colon.
    if (times.length != 2) {
      log.error("DailyForecast.parse: only " + times.length + " dates");
      return null;
    }
    Date utc = WeatherStorage.parseDate(times[0]);
    Date local = WeatherStorage.parseDate(times[1]);

    // An empty numeric field leaves its zero default; for example "…#-3##…" gives minTemp -3 and
    // maxTemp 0.
    int minTemp = 0;
    int maxTemp = 0;
    int windSpeed = 0;
    int windDir = 0;
    double rain = 0.0D;
    int rainProb = 0;
    int relHum = 0;

    // Holds the field being parsed so the catch block can log the exact text that failed.
    String temp = null;
    try {
      temp = tokens[1];
      if (temp.length() > 0) minTemp = Integer.parseInt(temp);

      temp = tokens[2];
      if (temp.length() > 0) maxTemp = Integer.parseInt(temp);

      temp = tokens[3];
      if (temp.length() > 0) windSpeed = Integer.parseInt(temp);

      temp = tokens[4];
      if (temp.length() > 0) windDir = Integer.parseInt(temp);

      temp = tokens[5];
      if (temp.length() > 0) rain = Double.parseDouble(temp);

      temp = tokens[6];
      if (temp.length() > 0) rainProb = Integer.parseInt(temp);

      // Index 7 is skipped here because it is the symbol, passed on as raw text.
      temp = tokens[8];
      if (temp.length() > 0) relHum = Integer.parseInt(temp);
    }
    catch (NumberFormatException e) {
      log.error("DailyForecast.parse: could not parse: '" + temp + "'");
      return null;
    }

    Date sunrise = WeatherStorage.parseDate(tokens[9]);
    Date sunset = WeatherStorage.parseDate(tokens[10]);

    // String.split drops trailing empty strings, so a record with an empty last summary also gives
    // 11 tokens and an empty summary here.
    String comment = tokens.length == 11 ? "" : tokens[11];

    return new DailyForecast(utc, local, minTemp, maxTemp, windSpeed, windDir, rain, rainProb, tokens[7], relHum, sunrise, sunset, comment);
  }

  public Date getLocalTime() {
    return localTime;
  }

  public int getMinTemperature() {
    return minTemperature;
  }

  public int getMaxTemperature() {
    return maxTemperature;
  }

  public int getWindSpeed() {
    return windSpeed;
  }

  public int getWindDirection() {
    return windDirection;
  }

  public String getSymbol() {
    return symbol;
  }

  public String getSummary() {
    return summary;
  }

  @Override
  public String toString()
  {
    return "local: " + localTime + "; utc: " + utcTime + "; minTemperature: " + minTemperature + "; maxTemperature: " + maxTemperature + "; windSpeed: " + windSpeed
      + "; windDirection: " + windDirection + "; rain: " + rain + "; rainProbability: " + rainProbability + "; symbol: " + symbol
      + "; relativeHumidity: " + relativeHumidity + "; sunrise: " + sunrise + "; sunset: " + sunset + "; summary: " + summary;
  }
}
