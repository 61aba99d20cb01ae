/*
 * Handles the forecast-update broadcast for ForecastActivity. It closes the progress dialog,
 * rereads the stored files, then shows either the data or a network-error toast with the no-data
 * layout. A read that throws counts as not loaded. Widgets are notified through WeatherStorage in
 * every case.
 */
package com.rallelix.android.weathes.forecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.rallelix.android.weathes.Constants;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ForecastUpdateReceiver extends BroadcastReceiver {
  final ForecastActivity activity;

  public ForecastUpdateReceiver(ForecastActivity forecastActivity) {
    activity = forecastActivity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    ForecastActivity.log.debug("ForecastUpdateReceiver onReceive");
    activity.dismissProgressDialog();
    boolean loaded = false;
    try {
      loaded = activity.readDataFiles();
    }
    catch (FileNotFoundException e) {
      ForecastActivity.log.error(e.getMessage(), e);
    }
    catch (IOException e) {
      ForecastActivity.log.error(e.getMessage(), e);
    }

    // False when the observations file is missing or reading threw, as both catch blocks leave
    // loaded false.
    if (!loaded) {
      Toast.makeText(context, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
      activity.setContentView(R.layout.fragment_nodata);
      activity.setActualLayout(Constants.LAYOUT_NODATA);
    }
    else {
      activity.updateScreen(Constants.LAYOUT_NODATA);
    }
    WeatherStorage.notifyWidgetNetForced(context);
  }
}
