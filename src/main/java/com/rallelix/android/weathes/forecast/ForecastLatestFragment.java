/*
 * Shows the most recent observations: a weather icon, the temperature in its temperature color, a
 * text comment, wind direction and speed, pressure, humidity, dew point and a feels-like value.
 * The observations are taken from the host ForecastActivity in onAttach and bound to the newly
 * inflated view in onCreateView. onNewDataAvailable only replaces the stored observations, which
 * the next onCreateView then shows. When there are no observations, the layout is returned with
 * its default contents.
 */
package com.rallelix.android.weathes.forecast;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherResources;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.base.BaseFragment;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

public class ForecastLatestFragment extends BaseFragment implements DataListener {

    public static final String TAG = ForecastLatestFragment.class.getSimpleName();

    /**
     * No arguments are needed, since all data comes from the host.
     */
    public static ForecastLatestFragment newInstance() {
        return new ForecastLatestFragment();
    }

    /**
     * Set in onAttach and onNewDataAvailable; null while the host has no observations.
     */
    private LatestObservations pagerData;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The cast assumes a ForecastActivity host; any other activity throws a ClassCastException
        // here.
        pagerData = ((ForecastActivity) getActivity()).getLatestObservations();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // Strings, units and number formats come from the application context rather than the
        // activity.
        final Context context = RallelixWeatherApplication.getContext();

        final View view = inflater.inflate(R.layout.fragment_forecast_latest, container,
                false);

        // When there are no observations, binding is skipped, leaving every widget at its layout
        // default instead of failing.
        if (pagerData != null) {
            final ImageView currentSymbol = (ImageView) view.findViewById(R.id.latest_current_symbol);

            int resId = WeatherResources.getWeatherIcon(pagerData.getSymbol());
            // Negative ids are not applied, so the layout's image stays.
            if (resId >= 0) {
                currentSymbol.setImageResource(resId);
            }

            final TextView currentTemp = (TextView) view.findViewById(R.id.latest_current_temp);
            currentTemp.setText(WeatherStorage.formatSignedTemperature(context, pagerData.getTemperature()));
            currentTemp.setTextColor(WeatherStorage.getTemperatureColor(pagerData.getTemperature()));

            final TextView latestSummary = (TextView) view.findViewById(R.id.latest_summary);
            latestSummary.setText(pagerData.getComment());

            final ImageView latestWindDirection = (ImageView) view.findViewById(R.id.latest_current_winddir);
            resId = WeatherResources.getWindIcon(pagerData.getWindDirection());
            // Unlike the weather icon, the wind icon id is applied without a range check.
            latestWindDirection.setImageResource(resId);

            final TextView latestWindSpeed = (TextView) view.findViewById(R.id.latest_current_windspeed);
            // The wind speed followed by the wind unit.
            final String windSpeedString = new StringBuilder()
                    .append(pagerData.getWindSpeed()).append(" ")
                    .append(WeatherStorage.getWindUnit(context)).toString();
            latestWindSpeed.setText(windSpeedString);

            final TextView feelsLikeTV = (TextView) view.findViewById(R.id.latest_text_value_feels_like);
            feelsLikeTV.setText(WeatherStorage.formatSignedTemperature(context, (int) pagerData.getWindSpeed()));
            final TextView pressureTV = (TextView) view.findViewById(R.id.latest_text_value_air_pressure);
            // The pressure followed by the pressure unit.
            pressureTV.setText(new StringBuilder().append(pagerData.getPressure()).append(" ").append(WeatherStorage.getPressureUnit(context)).toString());
            final TextView humidityTV = (TextView) view.findViewById(R.id.latest_text_value_humidity);
            // The humidity with a percent sign.
            humidityTV.setText(new StringBuilder().append(pagerData.getHumidity()).append("%").toString());
            final TextView dewpointTV = (TextView) view.findViewById(R.id.latest_text_value_dewpoint);
            // The dew point, truncated to an int, formatted as a signed temperature.
            dewpointTV.setText(WeatherStorage.formatSignedTemperature(context, (int) pagerData.getDewPoint()));
        }
        return view;
    }

    public void onDetach() {
        super.onDetach();
    }

    private static TagLogger log = FileLogger.getLogger(ForecastLatestFragment.class.getSimpleName());

    @Override
    public void onNewDataAvailable() {
        log.error("ForecastLatestFragment onNewDataAvailable");

        // Only the stored observations change here. The widgets already on screen were bound once
        // in onCreateView and keep their values until the view is created again.
        pagerData = ((ForecastActivity) getActivity()).getLatestObservations();
    }
}
