/*
 * Handles the reply to the nearest-location lookup that PoiOverlay.onTap starts. It hides the
 * spinner and unregisters itself, then, unless the reply carries an error flag, registers a
 * PoiWeatherReceiver and starts GetWeatherForPOIService with the returned location as the
 * rough_location extra.
 */
package com.rallelix.android.weathes.poi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.service.GetWeatherForPOIService;

public class NearestLocationReceiver extends BroadcastReceiver {

    final PoiOverlay overlay;

    public NearestLocationReceiver(PoiOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        overlay.activity.setProgressBarIndeterminateVisibility(false);
        // Each instance handles a single broadcast; onTap registers a new receiver for every tap.
        overlay.activity.unregisterReceiver(this);
        // On an error reply nothing else happens, so the map keeps its current point.
        if (!intent.hasExtra("error_occured")) {
            LocationParcelable poiLocation = intent.getParcelableExtra("get_rallelix_nearest_location");

            //Start the service GetWeatherForPOIService
            IntentFilter intnFil = new IntentFilter("com.rallelix.weather.android.service.GET_WEATHER_FOR_POI_UPDATE");
            // Registered before the service starts, so a receiver is already listening when the
            // service broadcasts.
            overlay.activity.registerReceiver(new PoiWeatherReceiver(overlay), intnFil);

            Intent getWeatherForPOIIntent = new Intent(overlay.activity, GetWeatherForPOIService.class);
            getWeatherForPOIIntent.putExtra("rough_location", poiLocation);

            // startService returns null when no matching service can be found; the spinner is
            // already hidden, so this branch only logs.
            ComponentName cn = overlay.activity.startService(getWeatherForPOIIntent);
            if (cn == null) {
                PoiOverlay.log.error("GetNearestRallelixLocationService start failed!");
                overlay.activity.setProgressBarIndeterminateVisibility(false);
            }

        }
    }
}
