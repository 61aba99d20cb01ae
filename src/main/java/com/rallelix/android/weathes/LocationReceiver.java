/*
 * Handles the single broadcast that answers a nearest-location lookup started by
 * NavMenuActivity.onLocationChanged. It first hides the progress indicator and unregisters itself.
 * If the broadcast carries the error extra, it shows the no-data layout with a network error
 * toast. Otherwise it saves the returned location through WeatherStorage and calls the activity's
 * locationFetched.
 */
package com.rallelix.android.weathes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.rallelix.android.weathes.location.LocationParcelable;

public class LocationReceiver extends BroadcastReceiver {

	final NavMenuActivity activity;

	public LocationReceiver(NavMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.setProgressBarIndeterminateVisibility(false);
		// Each receiver handles exactly one result, because onLocationChanged registers a fresh
		// one for every fix.
		activity.unregisterReceiver(this);

		if (intent.hasExtra("error_occured")) {
			activity.setContentView(R.layout.fragment_nodata);
			activity.setActualLayout(Constants.LAYOUT_NODATA);
			Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
		} else {
			LocationParcelable p = (LocationParcelable) intent.getParcelableExtra("get_rallelix_nearest_location");
			AppState.getInstance().getTracker().trackEvent("HomeScreen", "autoLocationSelected",p.getName(), 0);

			WeatherStorage.setLocation(activity, p);
			activity.locationFetched();
		}
	}
}
