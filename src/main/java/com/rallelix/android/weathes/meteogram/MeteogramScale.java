package com.rallelix.android.weathes.meteogram;

import android.content.Context;

import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.forecast.HourlyForecast;

import java.util.ArrayList;

public class MeteogramScale {

	private static TagLogger log = FileLogger.getLogger(MeteogramScale.class.getSimpleName());

	/**
	 * Starts below any reading so the first forecast temperature replaces it; with an empty list
	 * it stays at -1000.
	 */
	private int maxTemp = -1000;
	/**
	 * Starts above any reading so the first forecast temperature replaces it; with an empty list
	 * it stays at 1000.
	 */
	private int minTemp = 1000;
	private double maxPrecip = -1000;
	/**
	 * Set by computeScale to the first step above maxPrecip, up to 128 mm (6.4 in other units).
	 */
	private double precipStep = -1000;
	private int axisMin = 0;

	// (maxTemp + axisMin) / precipStep, or 1 when not positive
	private double scaleFactor = 1;

	ArrayList forecasts;

	/**
	 * Computes the temperature and precipitation scale of the given forecasts.
	 * @param context
	 * @param forecastList
	 */
	public MeteogramScale(Context context, ArrayList forecastList) {
		forecasts = forecastList;
		computeExtremes();
		computeAxisMin();
		computeScale(context);
	}

	/**
	 * Gather extreme values
	 */
	private void computeExtremes() {
		for (HourlyForecast forecast : (ArrayList<HourlyForecast>)forecasts) {
			int temp = forecast.getTemperature();

			if (temp > maxTemp) maxTemp = temp;

			if (temp < minTemp) minTemp = temp;

			if (forecast.getRain() > maxPrecip) maxPrecip = forecast.getRain();
		}
	}

	private void computeAxisMin() {
		if (minTemp < 0) {
			// Rounds the magnitude of a negative minimum up to the next multiple of ten: -3 gives
			// 10 and -10 gives 20, so the axis always starts strictly below minTemp.
			axisMin = ((-minTemp /10)+1) * 10;
		} else {
			// Rounds a non-negative minimum down to a multiple of ten and negates it: 27 gives
			// -20, so the axis starts at 20.
			axisMin = -(minTemp /10) * 10;
		}
	}

	private void computeScale(Context context) {
		// The steps double from a base of 4 for millimetres and 0.2 for any other unit; the first
		// step above maxPrecip is chosen, and the last one for anything above 64 (3.2).
		if (WeatherStorage.getPrecipUnit(context).equalsIgnoreCase(context.getString(R.string.unit_mm))) {
			if (maxPrecip < 4) {
				precipStep = 4;
			} else if (maxPrecip < 8) {
				precipStep = 8;
			} else if (maxPrecip < 16) {
				precipStep = 16;
			} else if (maxPrecip < 32) {
				precipStep = 32;
			} else if (maxPrecip < 64) {
				precipStep = 64;
			} else {
				precipStep = 128;
			}
		} else {
			if (maxPrecip < 0.2) {
				precipStep = 0.2;
			} else if (maxPrecip < 0.4) {
				precipStep = 0.4;
			} else if (maxPrecip < 0.8) {
				precipStep = 0.8;
			} else if (maxPrecip < 1.6) {
				precipStep = 1.6;
			} else if (maxPrecip < 3.2) {
				precipStep = 3.2;
			} else {
				precipStep = 6.4;
			}
		}
		// Example: maxTemp 25, axisMin 10 and precipStep 8 give 35 / 8 = 4.375 temperature units
		// per precipitation unit.
		double temp = ((maxTemp + axisMin)/precipStep);
		scaleFactor = temp > 0 ? temp : 1;
	}

	public int getMinTemp() {
		return minTemp;
	}

	public int getMaxTemp() {
		return maxTemp;
	}

	public double getMaxPrecip() {
		return maxPrecip;
	}

	public int getAxisMin() {
		return axisMin;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	public double getPrecipStep() {
		return precipStep;
	}

}
