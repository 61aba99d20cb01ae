/*
 * Shows the hourly forecast rows for one day as a page of the hourly pager. newInstance stores the
 * page number in the arguments and onCreate reads it back. Both onCreateView and
 * onNewDataAvailable ask the host ForecastActivity for the hours of day page - 1 and hand that
 * list to a HourlyForecastAdapter. The adapter is created in onAttach, where the fragment also
 * registers itself as the host's data listener.
 */
package com.rallelix.android.weathes.forecast;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.base.BaseFragment;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.util.ArrayList;

/**
 * Shows the hourly rows for one pager page; page N reads the hours of day N - 1 from the host.
 */
public class ForecastHourlyFragment extends BaseFragment implements DataListener {

    private static TagLogger log = FileLogger.getLogger(ForecastHourlyFragment.class.getSimpleName());

    private ListView listView;
    private HourlyForecastAdapter adapter;
    public static final String TAG = ForecastHourlyFragment.class.getSimpleName();
    protected static String ARG_PAGE = "page";

    /**
     * Pager position, not day index: page 1 is the first day, because pager position 0 holds the
     * latest-observations page.
     */
    private int page;

    /**
     * The framework keeps the arguments bundle when it recreates the fragment, so the page
     * survives recreation, which constructor parameters would not.
     */
    public static ForecastHourlyFragment newInstance(final int page) {
        final ForecastHourlyFragment f = new ForecastHourlyFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(ARG_PAGE, page);
        f.setArguments(bundle);
        return f;
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, or no "page" key, page stays 0 and the host is asked for day index
        // -1.
        if (getArguments() != null) {
            page = getArguments().getInt(ARG_PAGE, 0);
        }
        log.error("ForecastHourlyFragment onCreate page:" + page);
    }

    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        log.error("ForecastHourlyFragment onActivityCreated");
    }

    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        log.error("ForecastHourlyFragment onAttach");
        if (activity instanceof ForecastActivity) {
            ((ForecastActivity) activity).addDataListener(this);
        }
        adapter = new HourlyForecastAdapter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Example: page 3 reads getHourlyForecast(2), the third day's hours. setItems keeps this
        // list object rather than copying it.
        final ArrayList<HourlyForecast> hourlyForecasts = ((ForecastActivity) getActivity()).getHourlyForecast(page - 1);
        adapter.setItems(hourlyForecasts);

        final View view = inflater.inflate(R.layout.fragment_forecast_summary, container,
                false);
        listView = (ListView) view.findViewById(R.id.forecast_summary_list);
        listView.setAdapter(adapter);

        return view;
    }

    public void onDetach() {
        super.onDetach();

        log.error("ForecastHourlyFragment onDetach");
    }

    @Override
    public void onNewDataAvailable() {
        // This can be called while no activity is attached; the update is then only logged.
        if (getActivity() == null) {
            log.error("onNewDataAvailable - activity is null!");
        } else {
            log.error("ForecastHourlyFragment onNewDataAvailable page:" + page + " size:" + ((ForecastActivity) getActivity()).getHourlyForecast(page - 1).size());

            if (adapter != null) {
                // The list is fetched again rather than kept from onCreateView, so the adapter
                // points at whatever the host returns now.
                adapter.setItems(((ForecastActivity) getActivity()).getHourlyForecast(page - 1));
                adapter.notifyDataSetChanged();
            } else {
                log.error("onNewDataAvailable - adapter is null!");
            }
        }
    }
}
