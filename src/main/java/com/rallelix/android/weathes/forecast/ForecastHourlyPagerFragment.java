/*
 * Hosts the pager of latest-observation and hourly pages, with a tab indicator above it.
 * onCreateView inflates the layout and calls setupPager. Once the host's daily forecasts are
 * non-empty, setupPager builds a ForecastHourlyPagerAdapter from them, binds it to the pager and
 * the indicator, and jumps to the page given in the arguments. Until an adapter exists,
 * onNewDataAvailable retries setupPager; after that it only notifies the adapter. Page selections
 * are recorded and passed on to registered OnPageChangedListeners.
 */
package com.rallelix.android.weathes.forecast;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.base.BaseFragment;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.Sets;
import com.rallelix.android.weathes.util.TagLogger;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Set;
import java.util.WeakHashMap;

public class ForecastHourlyPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener, DataListener {

    protected static String ARG_PAGE = "page";
    /**
     * Last position reported by onPageSelected.
     */
    protected int currentPage;
    protected ViewPager viewPager;

    protected TabPageIndicator tabIndicator;
    protected ForecastHourlyPagerAdapter pagerAdapter;

    protected int pageIndex = 0;
    /**
     * Set by onPageScrolled when it sees a non-zero offset, with lastDragTime holding the time in
     * milliseconds; nothing in this class sets it back to false.
     */
    protected boolean dragging;

    private float lastOffset;
    private long lastDragTime;
    /**
     * Page shown when the pager is set up; 0, the latest-observations page, when no argument is
     * given.
     */
    private int initialPage;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            initialPage = getArguments().getInt(ARG_PAGE, 0);
        }

        log.error("ForecastHourlyPagerFragment onCreate");
    }

    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        log.error("ForecastHourlyPagerFragment onActivityCreated");
    }

    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        log.error("ForecastHourlyPagerFragment onAttach");
    }

    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        log.error("ForecastHourlyPagerFragment onCreateView");

        final View view = inflater.inflate(R.layout.fragment_forecast_pager, container,
                false);

        // The view fields point at the views just inflated, so a recreated view gets its own
        // pager and indicator.
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabIndicator = (TabPageIndicator) view.findViewById(R.id.tabIndicator);

        // The adapter is built once and attached to every new view; if no forecasts exist yet it
        // is retried in onNewDataAvailable.
        setupPager();

        return view;
    }

    private void setupPager() {
        // The host is cast without a check, so this fragment must live in a ForecastActivity.
        final ArrayList<DailyForecast> forecasts = ((ForecastActivity) getActivity()).getDailyForecasts();

        // Null or empty forecasts leave the pager without an adapter, and onNewDataAvailable makes
        // the next attempt.
        if (forecasts != null && !forecasts.isEmpty()) {
            // Reusing the adapter keeps its titles and child fragment manager when the view is
            // recreated.
            if (pagerAdapter == null)
                pagerAdapter = new ForecastHourlyPagerAdapter(forecasts, getChildFragmentManager());

            viewPager.setAdapter(pagerAdapter);
            tabIndicator.setViewPager(viewPager);
            // The page-change listener is set on the indicator after the indicator is bound to the
            // pager, not on the pager directly.
            tabIndicator.setOnPageChangeListener(this);
            // Runs on every view creation, so a recreated view returns to initialPage rather than
            // to the page last shown; true requests a smooth scroll.
            viewPager.setCurrentItem(initialPage, true);
        }
    }

    public void onDetach() {
        super.onDetach();

        log.error("ForecastHourlyPagerFragment onDetach");
    }

    public void addListener(final OnPageChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Being a Set, it notifies a listener added twice only once; the backing WeakHashMap holds its
     * keys weakly.
     */
    private final Set<OnPageChangedListener> listeners = Sets.wrapEmpty(new WeakHashMap<OnPageChangedListener, Object>());

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
            final int positionOffsetPixels) {
        // The offset is 0 only when a page sits exactly in place, so any other value means the
        // pages are moving.
        if (positionOffset != 0) {
            dragging = true;
            lastDragTime = System.currentTimeMillis();
        }
        lastOffset = positionOffset;
    }

    @Override
    public void onPageSelected(final int position) {
        log.error("ForecastHourlyPagerFragment onPageSelected position: " + position);
        currentPage = position;
        // Position 0 is the latest-observations page, and position N is day N - 1.
        for (final OnPageChangedListener listener : listeners) {
            listener.onPageChanged(position);
        }
    }

    private static TagLogger log = FileLogger.getLogger(ForecastHourlyPagerFragment.class
            .getSimpleName());

    @Override
    public void onNewDataAvailable() {
        // setupPager may again find no forecasts and do nothing, in which case a later data
        // callback tries again.
        if (pagerAdapter == null) {
            setupPager();
        } else {
            // Makes the pager recount its pages; the titles stay as they were built when the
            // adapter was created.
            pagerAdapter.notifyDataSetChanged();
        }
    }
}
