/*
 * Holds one hour of forecast data and builds it from a '#'-separated text record. parse splits the
 * record, checks its shape, converts the numeric fields with defaults for empty ones and passes
 * everything to the constructor; a malformed record yields null instead of an exception. Callers
 * set the current flag afterwards, and HourlyForecastAdapter then shows that row's time through
 * formatTime's 1-24 hour pattern. copy duplicates every field except that flag.
 */
package com.rallelix.android.weathes.forecast;

import android.text.TextUtils;

import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HourlyForecast {

    private static TagLogger log = FileLogger.getLogger(HourlyForecast.class
            .getSimpleName());

    private Date utc;
    private Date local;
    private int temperature;
    private double feelsLike;
    private double rain;
    private double rainProbability;
    private int windDirection;
    private int windSpeed;
    private double humidity;
    private String symbol;
    private String summary;

    /**
     * Neither the constructor nor parse sets this; it starts false and changes only through
     * setCurrent.
     */
    private boolean current;

    public HourlyForecast(final Date utcTime,
            final Date localTime,
            final int temperature,
            final double feelsLike,
            final double rain,
            final double rainProbability,
            final int windDirection,
            final int windSpeed,
            final double humidity,
            final String symbol,
            final String summary) {
        utc = utcTime;
        local = localTime;
        this.temperature = temperature;
        this.feelsLike = feelsLike;
        this.rain = rain;
        this.rainProbability = rainProbability;
        this.windDirection = windDirection;
        this.windSpeed = windSpeed;
        this.humidity = humidity;
        this.symbol = symbol;
        this.summary = summary;
    }

    /**
     * Record layout: field 0 is 'utc:local', 1 temperature (int), 2 feels-like, 3 rain, 4 rain
     * probability, 5 wind direction (int), 6 wind speed (int), 7 relative humidity, 8 symbol and 9
     * an optional summary; fields after 9 are ignored.
     */
    public static HourlyForecast parse(final String data) {
        // String.split drops trailing empty strings. A record whose symbol and summary are both
        // empty therefore has fewer than 9 fields and is rejected below, while an empty summary
        // alone leaves exactly 9.
        final String[] fields = data.split("#");

        // at least 9 fields
        if (fields.length < 9) {
            return null;
        }
        // A missing summary becomes the empty string rather than null.
        final String summary = fields.length == 9 ? "" : fields[9];

        // date & time
        final String[] times = fields[0].split(":");
        // The time field must contain exactly one ':'; any other count makes the whole record
        // invalid.
        if (times.length != 2) {
            return null;
        }
        final Date utc = WeatherStorage.parseDate(times[0]);
        final Date local = WeatherStorage.parseDate(times[1]);

        int temperature = 0;
        double feelsLike = 0;
        double rain = 0;
        // Rain probability and humidity default to -1, which HourlyForecastAdapter treats as
        // absent and hides; the other numbers default to 0, which cannot be told apart from a real
        // zero.
        double rainp = -1;
        int windd = 0;
        int winds = 0;
        double relHumidity = -1;

        try {
            if (!TextUtils.isEmpty(fields[1])) {
                // The integer fields reject decimals: "12.5" here throws NumberFormatException,
                // and the whole record becomes null.
                temperature = Integer.parseInt(fields[1]);
            }

            if (!TextUtils.isEmpty(fields[2])) {
                feelsLike = Double.parseDouble(fields[2]);
            }

            if (!TextUtils.isEmpty(fields[3])) {
                rain = Double.parseDouble(fields[3]);
            }

            if (!TextUtils.isEmpty(fields[4])) {
                rainp = Double.parseDouble(fields[4]);
            }

            if (!TextUtils.isEmpty(fields[5])) {
                windd = Integer.parseInt(fields[5]);
            }

            if (!TextUtils.isEmpty(fields[6])) {
                winds = Integer.parseInt(fields[6]);
            }

            if (!TextUtils.isEmpty(fields[7])) {
                relHumidity = Double.parseDouble(fields[7]);
            }
        } catch (final NumberFormatException e) {
            log.error("HourlyForecast.parse", e);
            return null;
        }
        return new HourlyForecast(utc, local, temperature, feelsLike, rain, rainp,
                windd, winds, relHumidity, fields[8], summary);
    }

    public Date getLocalTime() {
        return local;
    }

    public int getTemperature() {
        return temperature;
    }

    public double getFeelsLike() {
        return feelsLike;
    }

    public double getRain() {
        return rain;
    }

    public double getRainProbability() {
        return rainProbability;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public int getWindSpeed() {
        return windSpeed;
    }

    public double getHumidity() {
        return humidity;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(final boolean current) {
        this.current = current;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("utc: ").append(utc)
                .append("; local: ").append(local)
                .append("; temperature: ").append(temperature)
                .append("; feels like: ").append(feelsLike)
                .append("; rain: ").append(rain)
                .append("; rainp: ").append(rainProbability)
                .append("; windDirection: ").append(windDirection)
                .append("; windSpeed: ").append(windSpeed)
                .append("; relativeHumidity: ").append(humidity)
                .append("; symbol: ").append(symbol)
                .append("; summary: ").append(summary).toString();
    }

    /**
     * The current flag is not carried over, so a copy always starts with current false.
     */
    public static HourlyForecast copy(final HourlyForecast other) {
        return new HourlyForecast(other.utc, other.local, other.temperature,
                other.feelsLike, other.rain, other.rainProbability, other.windDirection,
                other.windSpeed, other.humidity, other.symbol, other.summary);
    }

    public String formatTime() {

        // Get correct time format from resources and enforce 24h time
        final String dateFormat = RallelixWeatherApplication.getContext()
                .getString(R.string.dateFormatHourMinute).replaceFirst("HH", "kk");

        final Locale locale = RallelixWeatherApplication.getContext().getResources()
                .getConfiguration().locale;
        // The format is rebuilt on every call from the current locale and resource, so it follows
        // configuration changes.
        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, locale);

        return sdf.format(local);
    }
}
