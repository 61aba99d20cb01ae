/*
 * Callback through which ForecastHourlyPagerFragment reports each newly selected pager position.
 */
package com.rallelix.android.weathes.forecast;

public interface OnPageChangedListener {

    void onPageChanged(int position);

}
