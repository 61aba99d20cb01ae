/*
 * Handles the result of GetWeatherForPOIService. It hides the spinner and unregisters itself,
 * reads the symbol from latest_observations.txt.poi, saves the returned location as the active
 * one, makes it the only point on the overlay, redraws the map and pans to the point.
 */
package com.rallelix.android.weathes.poi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.forecast.LatestObservations;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.google.android.maps.GeoPoint;

import java.io.IOException;

public class PoiWeatherReceiver extends BroadcastReceiver {

    final PoiOverlay overlay;

    public PoiWeatherReceiver(PoiOverlay overlay) {
        this.overlay = overlay;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        overlay.activity.setProgressBarIndeterminateVisibility(false);
        overlay.activity.unregisterReceiver(this);
        LocationParcelable poiLocation = intent.getParcelableExtra("get_rallelix_nearest_location");

        // get symbol from the latest observations
        LatestObservations latestObservations = null;
        try {
            // A read failure is only printed; latestObservations stays null and the map is left
            // unchanged.
            latestObservations = WeatherStorage.readLatestObservations(overlay.activity.getFilesDir(), "latest_observations.txt.poi");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Nothing is saved or drawn unless both the stored observation and the location extra are
        // present.
        if (latestObservations != null && poiLocation != null) {
            GeoPoint currentGeoPoint = new GeoPoint((int)(poiLocation.getLatitude() * 1E6),(int) (poiLocation.getLongitude() * 1E6));
            PoiItem poi = new PoiItem(currentGeoPoint, poiLocation.getName(), latestObservations.getSymbol());
            // save location
            WeatherStorage.setLocation(overlay.activity, poiLocation);

            // replace the displayed point
            overlay.items.clear();
            overlay.items.add(poi);
            // refresh repopulates from the replaced list, and invalidate forces a redraw so the
            // old marker disappears.
            overlay.refresh();
            overlay.mapView.invalidate();

            //update the map
            overlay.mapController.animateTo(currentGeoPoint);
        }
    }
}
