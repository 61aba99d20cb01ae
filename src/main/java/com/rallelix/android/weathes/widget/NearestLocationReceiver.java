package com.rallelix.android.weathes.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.rallelix.android.weathes.AppState;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.location.LocationParcelable;

public class NearestLocationReceiver extends BroadcastReceiver {
	final WeatherWidgetConfigureActivity activity;
	
	public NearestLocationReceiver(WeatherWidgetConfigureActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The receiver is registered per lookup, so it unregisters on the first result to avoid
		// leaking.
		activity.setProgressBarIndeterminateVisibility(false);
		activity.unregisterReceiver(this);

		// With no error extra the intent carries the matched location, which becomes the app's
		// active location and is then shown for confirmation.
		if (!intent.hasExtra("error_occured")) {
			// means we have a location to present to user for confirmation
			LocationParcelable match = (LocationParcelable) intent.getParcelableExtra("get_rallelix_nearest_location");

			AppState.getInstance().getTracker().trackEvent("WidgetConfig", "autoLocationSelected",
					match.getName(), 0);

			// set the location for the app
			WeatherStorage.setLocation(activity, match);
			// and finally show the configure options for the user to apply
			activity.showConfigureLayout();
		} else {
			Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			activity.startLocationSelection();
		}
	}
}
