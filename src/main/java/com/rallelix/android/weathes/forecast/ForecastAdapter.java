/*
 * Feeds the daily forecast list. Position 0 is the current-observation row, positions 1 to n hold
 * one row per daily forecast, and n+1 is the last-update row. setData supplies the observation and
 * list; each getView inflates a fresh row and does not reuse convertView. Date formats are built
 * once in the constructor from resource patterns and the device locale.
 */
package com.rallelix.android.weathes.forecast;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherResources;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ForecastAdapter extends BaseAdapter {
  private static TagLogger log = FileLogger.getLogger(ForecastAdapter.class.getSimpleName());

  private LatestObservations latestObservations;
  private ArrayList dailyForecasts = new ArrayList();
  private Locale locale;
  private SimpleDateFormat dateTimeFormat;
  private SimpleDateFormat dateFormat;

  public ForecastAdapter() {
    Context app = RallelixWeatherApplication.getContext();
    locale = app.getResources().getConfiguration().locale;
    dateTimeFormat = new SimpleDateFormat(app.getString(R.string.dateFormatMonthDayHourMinute), locale);
    dateFormat = new SimpleDateFormat(app.getString(R.string.dateFormatMonthDay), locale);
  }

  /**
   * Keeps the given references, so the adapter reads the same list object the caller holds.
   */
  public void setData(LatestObservations observation, ArrayList daily) {
    latestObservations = observation;
    dailyForecasts = daily;
  }

  @Override
  public int getCount() {
    // Two fixed rows are added to the days; e.g. 10 days give 12 rows, and a null list gives just
    // the two fixed rows.
    return dailyForecasts == null ? 2 : dailyForecasts.size() + 2;
  }

  @Override
  public Object getItem(int position) {
    // Rows are built directly from the stored fields, so no item object is exposed.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Context app = RallelixWeatherApplication.getContext();
    LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    int size = dailyForecasts == null ? 0 : dailyForecasts.size();

    View row;
    // Checked before position 0; since size is at least 0, size+1 is never 0. With 10 days,
    // position 11 is this row.
    if (position == size + 1) {
      row = inflater.inflate(R.layout.row_lastupdate, parent, false);
      if (latestObservations != null) {
        Date utcTime = latestObservations.getStartDate();
        TextView mTextView = (TextView) row.findViewById(R.id.latestupdate_time);
        String temp = dateTimeFormat.format(utcTime);
        String time = WeatherStorage.fillMonth(utcTime, temp);
        mTextView.setText(app.getString(R.string.last_update) + ": " + time);
      }
    }
    else if (position == 0) {
      row = inflater.inflate(R.layout.row_daily_latest, parent, false);
      if (latestObservations == null) {
        return row;
      }
      ViewGroup group = (ViewGroup) row;
      ImageView imageView = (ImageView) group.findViewById(R.id.homescreen_current_symbol);
      int iconId = WeatherResources.getWeatherIcon(latestObservations.getSymbol());
      // A negative icon id leaves the layout's default image.
      if (iconId >= 0) {
        imageView.setImageResource(iconId);
      }
      TextView textView = (TextView) group.findViewById(R.id.homescreen_current_temp);
      textView.setText(WeatherStorage.formatSignedTemperature(app, latestObservations.getTemperature()));
      textView.setTextColor(WeatherStorage.getTemperatureColor(latestObservations.getTemperature()));
      textView = (TextView) group.findViewById(R.id.homescreen_summary);
      textView.setText(latestObservations.getComment());

      // If getWindIcon throws NumberFormatException, the wind arrow keeps its layout default and
      // the rest of the row is still filled.
      try {
        ((ImageView) group.findViewById(R.id.homescreen_current_winddir))
            .setImageResource(WeatherResources.getWindIcon(latestObservations.getWindDirection()));
      }
      catch (NumberFormatException e) {
      }
      String windInfo = latestObservations.getWindSpeed() + " "
          + WeatherStorage.getWindUnit(app);
      textView = (TextView) group.findViewById(R.id.homescreen_current_windspeed);
      textView.setText(windInfo);
    }
    else {
      row = inflater.inflate(R.layout.row_dailyforecast, parent, false);
      if (dailyForecasts == null) {
        return row;
      }
      // Position is never 0 in this branch, so the index is position-1; e.g. row 1 shows the first
      // day.
      DailyForecast forecast = (DailyForecast) dailyForecasts.get(position == 0 ? 0 : position - 1);

      TextView mTextView = (TextView) row.findViewById(R.id.dailyforecastrow_day);
      String day;
      // Rows 1 and 2 are labelled today and tomorrow by position alone; later rows use
      // Date.getDay, 0 for Sunday through 6 for Saturday.
      switch (position) {
        case 1:
          day = app.getString(R.string.short_day_today);
          break;
        case 2:
          day = app.getString(R.string.short_day_tomorrow);
          break;
        default:
          int resId = WeatherResources.getShortDayResId(forecast.getLocalTime().getDay());
          day = app.getString(resId);
      }
      mTextView.setText(day);
      mTextView = (TextView) row.findViewById(R.id.dailyforecastrow_date);
      Date date = forecast.getLocalTime();
      String text = dateFormat.format(date);
      text = WeatherStorage.fillMonth(date, text);
      mTextView.setText(text);
      ImageView mImageView = (ImageView) row.findViewById(R.id.dailyforecastrow_symbol);
      int iconId = WeatherResources.getWeatherIcon(forecast.getSymbol());
      if (iconId >= 0) {
        mImageView.setImageResource(iconId);
      }
      mTextView = (TextView) row.findViewById(R.id.dailyforecastrow_maxtemp);
      mTextView.setText(WeatherStorage.formatSignedTemperature(app, forecast.getMaxTemperature()));
      // Only the maximum temperature gets a temperature colour; the minimum keeps the layout's
      // colour.
      mTextView.setTextColor(WeatherStorage.getTemperatureColor(forecast.getMaxTemperature()));
      mTextView = (TextView) row.findViewById(R.id.dailyforecastrow_mintemp);
      mTextView.setText(WeatherStorage.formatSignedTemperature(app, forecast.getMinTemperature()));
      mImageView = (ImageView) row.findViewById(R.id.dailyforecastrow_windd);
      mImageView.setImageResource(WeatherResources.getWindIcon(forecast.getWindDirection()));
      TextView windSpeed = (TextView) row.findViewById(R.id.dailyforecastrow_winds);
      String windInfo = Integer.toString(forecast.getWindSpeed()) + " "
          + WeatherStorage.getWindUnit(app);
      windSpeed.setText(windInfo);

      mTextView = (TextView) row.findViewById(R.id.dailyforecastrow_summary);
      mTextView.setText(forecast.getSummary());
    }
    return row;
  }

  /**
   * Observers are kept by BaseAdapter, so notifyDataSetChanged refreshes the list.
   */
  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    super.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    super.unregisterDataSetObserver(observer);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    // Every position, including the observation and last-update rows, counts as enabled, so clicks
    // on any row reach the item click listener.
    return true;
  }

  @Override
  public boolean isEmpty() {
    // Never empty, because the two fixed rows exist even without forecasts.
    return false;
  }
}
