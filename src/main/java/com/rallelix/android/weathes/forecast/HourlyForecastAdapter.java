/*
 * Binds a list of HourlyForecast items to rows of a list view. setItems swaps in the list the
 * fragment got from its host, and the owner must call notifyDataSetChanged for the list to redraw;
 * getCount and getView then read that list by position. Each row shows the time, weather icon,
 * colored temperature, wind direction and speed, summary and feels-like value, plus humidity and
 * rain probability when present.
 */
package com.rallelix.android.weathes.forecast;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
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
import java.util.Locale;

public class HourlyForecastAdapter extends BaseAdapter {

    private static TagLogger log = FileLogger.getLogger(HourlyForecastAdapter.class.getSimpleName());

    /**
     * Replaced wholesale by setItems and may become null, which getCount treats as zero rows.
     */
    private ArrayList<HourlyForecast> items = new ArrayList<HourlyForecast>();

    public void setItems(final ArrayList<HourlyForecast> items) {
        // Keeps the caller's list itself, so later changes the caller makes to it show up at the
        // next redraw.
        this.items = items;
    }

    private Locale locale;
    private SimpleDateFormat timeFormat;

    public HourlyForecastAdapter() {

        final Context context = RallelixWeatherApplication.getContext();

        locale = context.getResources().getConfiguration().locale;
        // Uses the resource's hour-minute pattern as is, unlike formatTime, which swaps 'HH' for
        // 'kk'. It is built once, so a locale change takes effect only in a new adapter.
        timeFormat = new SimpleDateFormat(context.getString(R.string.dateFormatHourMinute), locale);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(final int pos) {
        return null;
    }

    @Override
    public long getItemId(final int pos) {
        return pos;
    }

    @Override
    public int getItemViewType(final int pos) {
        return 1;
    }

    @Override
    public boolean isEnabled(final int pos) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Context context = RallelixWeatherApplication.getContext();

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled, so every value below that can differ between items must be set on
        // every bind; that is why the humidity and rain probability visibilities are set in both
        // branches.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_hourlyforecast, parent, false);
        }

        if (items != null) {
            // position stays within the list only when notifyDataSetChanged follows each setItems;
            // otherwise get can throw IndexOutOfBoundsException.
            final HourlyForecast hourlyForecast = items.get(position);
            if (hourlyForecast != null) {
                final TextView time = (TextView) convertView.findViewById(R.id.hourlyforecastrow_time);
                // The current hour is formatted by formatTime, so with an 'HH' pattern it reads
                // 24:00 at midnight while other rows read 00:00 through timeFormat.
                if (hourlyForecast.isCurrent()) {
                    time.setText(hourlyForecast.formatTime());
                } else {
                    time.setText(timeFormat.format(hourlyForecast.getLocalTime()));
                }

                final ImageView symbol = (ImageView) convertView.findViewById(R.id.hourlyforecastrow_symbol);
                final int resId = WeatherResources
                        .getWeatherIcon(hourlyForecast.getSymbol());
                if (resId >= 0)
                    symbol.setImageResource(resId);

                final TextView temp = (TextView) convertView.findViewById(R.id.hourlyforecastrow_temperature);
                temp.setText(WeatherStorage.formatSignedTemperature(context, hourlyForecast.getTemperature()));
                temp.setTextColor(WeatherStorage.getTemperatureColor(hourlyForecast.getTemperature()));

                final ImageView windDirection = (ImageView) convertView.findViewById(R.id.hourlyforecastrow_windd);
                windDirection.setImageResource(WeatherResources.getWindIcon(hourlyForecast.getWindDirection()));

                final TextView windSpeed = (TextView) convertView.findViewById(R.id.hourlyforecastrow_winds);
                windSpeed.setText(Integer.toString(hourlyForecast.getWindSpeed())
                        + " "
                        + WeatherStorage.getWindUnit(context));

                final TextView summary = (TextView) convertView.findViewById(R.id.hourlyforecastrow_summary);
                summary.setText(hourlyForecast.getSummary());

                final TextView feelsLikeTV = (TextView) convertView.findViewById(R.id.hourlyforecastrow_feels_like);
                feelsLikeTV.setVisibility(View.VISIBLE);
                // Html.fromHtml renders the value in bold. Feels-like is truncated toward zero
                // before formatting, so -2.7 shows as -2.
                feelsLikeTV.setText(Html.fromHtml(new StringBuilder()
                        .append(context.getString(R.string.feels_like))
                        .append(": <b>")
                        .append(WeatherStorage.formatSignedTemperature(context, (int) hourlyForecast.getFeelsLike()))
                        .append("</b>").toString()));

                final TextView humidityTV = (TextView) convertView.findViewById(R.id.hourlyforecastrow_humidity);
                // parse leaves -1 for a missing humidity. INVISIBLE rather than GONE keeps the
                // row's height and alignment, and a present value such as 80.6 shows as 80%.
                if (hourlyForecast.getHumidity() > -1) {
                    humidityTV.setVisibility(View.VISIBLE);
                    humidityTV.setText(Html.fromHtml(new StringBuilder()
                            .append(context.getString(R.string.humidity))
                            .append(": <b>")
                            .append(Integer.toString((int) hourlyForecast.getHumidity()))
                            .append("%</b>").toString()));
                } else {
                    humidityTV.setVisibility(View.INVISIBLE);
                }

                final TextView rainpTV = (TextView) convertView.findViewById(R.id.hourlyforecastrow_rainp);
                // 0 is a real value and shows as 0%; only -1 or less hides the text.
                if (hourlyForecast.getRainProbability() > -1) {
                    rainpTV.setVisibility(View.VISIBLE);
                    rainpTV.setText(Html.fromHtml(new StringBuilder()
                            .append(context.getString(R.string.rain_probability))
                            .append(": <b>")
                            .append(Integer.toString((int) hourlyForecast.getRainProbability()))
                            .append("%</b>").toString()));
                } else {
                    rainpTV.setVisibility(View.INVISIBLE);
                }
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Every item uses the single row layout, so any recycled view fits any position.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }
}
