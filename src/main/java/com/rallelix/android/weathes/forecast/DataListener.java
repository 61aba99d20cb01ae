/*
 * Callback that ForecastActivity invokes after rereading stored forecast data.
 */
package com.rallelix.android.weathes.forecast;

public interface DataListener {
  void onNewDataAvailable();
}
