/*
 * Shows the daily forecast list inside a ForecastActivity. onAttach registers the fragment as a
 * data listener on the host and creates the ForecastAdapter. onCreateView fills that adapter from
 * the host's latest observations and daily forecasts and binds it to the list, and
 * onNewDataAvailable refills the same adapter and tells the list to redraw. Row clicks go straight
 * to the host activity.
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

public class ForecastDailyFragment extends BaseFragment implements DataListener {

    private static TagLogger log = FileLogger.getLogger(ForecastDailyFragment.class.getSimpleName());

    private ListView listView;
    private ForecastAdapter adapter;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.error("ForecastDailyFragment onCreate");
    }

    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        log.error("ForecastDailyFragment onActivityCreated");
    }

    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        log.error("ForecastDailyFragment onAttach");
        // The instanceof check only guards registration; onCreateView casts getActivity() without
        // a check, so any other host throws a ClassCastException there.
        if (activity instanceof ForecastActivity) {
            ((ForecastActivity) activity).addDataListener(this);
        }
        // onAttach runs before onCreateView, so the adapter already exists when the view asks for
        // data. A data callback arriving before this line finds a null adapter, and
        // onNewDataAvailable only logs it.
        adapter = new ForecastAdapter();
    }

    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        log.error("ForecastDailyFragment onCreateView");
        // Both lists are read from the host each time a view is created, so a recreated view shows
        // whatever the host holds at that moment.
        adapter.setData(((ForecastActivity) getActivity()).getLatestObservations(), ((ForecastActivity) getActivity()).getDailyForecasts());
        final View view = inflater.inflate(R.layout.fragment_forecast_summary, container,
                false);
        listView = (ListView) view.findViewById(R.id.forecast_summary_list);
        listView.setAdapter(adapter);
        // The host handles row clicks itself, which requires ForecastActivity to be an
        // OnItemClickListener.
        listView.setOnItemClickListener((ForecastActivity) getActivity());

        return view;
    }

    public void onDetach() {
        super.onDetach();

        log.error("ForecastDailyFragment onDetach");
    }

    @Override
    public void onNewDataAvailable() {
        log.error("ForecastDailyFragment onNewDataAvailable");

        // getActivity() is null while the fragment is not attached; in that case, or before
        // onAttach has built the adapter, the update is only logged and dropped.
        if (adapter != null && getActivity() != null) {
            adapter.setData(((ForecastActivity) getActivity()).getLatestObservations(), ((ForecastActivity) getActivity()).getDailyForecasts());
            adapter.notifyDataSetChanged();
        } else {
            log.error("Mandatory field is null");
        }
    }
}
