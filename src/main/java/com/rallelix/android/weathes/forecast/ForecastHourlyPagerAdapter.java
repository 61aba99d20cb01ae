/*
 * Feeds the hourly forecast pager. Position 0 is a ForecastLatestFragment, and each later position
 * N is a ForecastHourlyFragment for day N - 1 of the daily forecast list given to the constructor.
 * Tab titles are computed once in the constructor, so later changes to that list change the page
 * count but not the titles. As a FragmentStatePagerAdapter it creates the page fragments on demand
 * through getItem.
 */
package com.rallelix.android.weathes.forecast;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherResources;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ForecastHourlyPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The caller's daily forecast list itself, not a copy; the constructor replaces this initial
     * empty list.
     */
    private ArrayList<DailyForecast> items = new ArrayList<DailyForecast>();
    /**
     * Indexed by pager position: latest observations, today, tomorrow, then one weekday-and-date
     * title for each further day.
     */
    private ArrayList<String> titles = new ArrayList<String>();
    private Locale locale;
    private SimpleDateFormat dateFormat;

    public ForecastHourlyPagerAdapter(final ArrayList<DailyForecast> dailyForecast, final FragmentManager fm) {
        super(fm);
        items = dailyForecast;

        final Context context = RallelixWeatherApplication.getContext();

        locale = context.getResources().getConfiguration().locale;
        dateFormat = new SimpleDateFormat(context.getString(R.string.dateFormatMonthDay), locale);

        // build titles
        buildTitles();
    }

    private void buildTitles() {
        final Context context = RallelixWeatherApplication.getContext();

        titles.add(context.getString(R.string.latest_observations));
        titles.add(context.getString(R.string.short_day_today));
        titles.add(context.getString(R.string.short_day_tomorrow));

        // index is incremented before the test, so items 1 and 2 are skipped because they already
        // have the fixed today and tomorrow titles. Example: 5 daily forecasts give 3 fixed titles
        // plus titles for items 3, 4 and 5, which makes 6 titles for 6 pages.
        int index = 0;

        for (final DailyForecast item : items) {
            index++;
            if (index < 3) {
                continue;
            }
            // Date.getDay() gives the weekday, 0 for Sunday through 6 for Saturday, which
            // WeatherResources turns into a short day name.
            final String weekDay = context
                    .getString(WeatherResources.getWidgetShortDayResId(item
                            .getLocalTime().getDay()));
            final Date localTime = item.getLocalTime();
            final String date = dateFormat.format(localTime);

            final StringBuilder sb = new StringBuilder();
            sb.append(weekDay).append(" ").append(date);

            titles.add(sb.toString());
        }
    }

    @Override
    public int getCount() {
        // One extra page for the latest observations at position 0; with a null list only that
        // page exists.
        return items == null ? 1 : items.size() + 1;
    }

    @Override
    public Fragment getItem(final int position) {
        log.error("ForecastHourlyPagerAdapter instantiateItem - position:" + position);
        // The pager position is passed unchanged; ForecastHourlyFragment subtracts 1 to get the
        // day index.
        return position == 0 ? ForecastLatestFragment.newInstance()
                : ForecastHourlyFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Positions past the titles computed at construction get an empty title.
        return titles.size() > position ? titles.get(position) : "";
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
        log.debug("ForecastHourlyPagerAdapter restoreState");
    }

    @Override
    public Parcelable saveState() {
        log.debug("ForecastHourlyPagerAdapter saveState");
        return null;
    }

    @Override
    public void startUpdate(final View container) {
        log.debug("ForecastHourlyPagerAdapter startUpdate");
    }

    private static TagLogger log = FileLogger.getLogger(ForecastHourlyPagerAdapter.class
            .getSimpleName());
}
