/*
 * Runs fragment loads queued by ForecastActivity.postLoadFragment: message 1 carries mode, page
 * and the animate flag, and other messages are ignored.
 */
package com.rallelix.android.weathes.forecast;

import android.os.Handler;
import android.os.Message;

class ForecastHandler extends Handler {
  final ForecastActivity activity;

  ForecastHandler(ForecastActivity forecastActivity) {
    activity = forecastActivity;
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 1) {
      activity.loadFragment(msg.arg1, msg.arg2, (Boolean) msg.obj);
    }
  }
}
