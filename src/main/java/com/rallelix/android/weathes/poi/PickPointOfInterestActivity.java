/*
 * Shows a map on which the user picks a point of interest. onCreate turns on the title-bar spinner
 * feature, sets up zoom controls and a PoiOverlay, then places the active saved location on the
 * overlay with the symbol from the stored latest observations and pans to it. Map taps are handled
 * by the overlay. loadData puts a centred custom title in the action bar, and the Home button
 * closes the activity.
 */
package com.rallelix.android.weathes.poi;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.base.BaseMapActivity;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.forecast.LatestObservations;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.util.List;

public class PickPointOfInterestActivity extends BaseMapActivity {


	private static TagLogger log = FileLogger.getLogger(PickPointOfInterestActivity.class.getSimpleName());

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView. It enables the title-bar spinner that the overlay and
		// its receivers show and hide with setProgressBarIndeterminateVisibility.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.poi);
		MapView mapView = (MapView) findViewById(R.id.mapview);

		mapView.setBuiltInZoomControls(true);
		mapView.displayZoomControls(true);
		// Keeps the zoom buttons on screen rather than letting them hide after a timeout.
		mapView.getZoomButtonsController().setAutoDismissed(false);

		Drawable marker = getResources()
				.getDrawable(R.drawable.d000);
		// The marker is passed to ItemizedOverlay, but the overlay draws its own weather icons.
		// The activity is passed so the overlay can start services and register receivers through
		// it.
		PoiOverlay itemizedOverlay = new PoiOverlay(marker, this, mapView
				.getController(), mapView);


		showLastObservation(mapView, itemizedOverlay);

		List<Overlay> mapOverlays = mapView.getOverlays();

		mapView.getController().setZoom(10);
		mapOverlays.add(itemizedOverlay);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}


	/**
	 * Adds a marker for the active saved location, labelled with its name and with the symbol from
	 * latest_observations.txt, and pans the map to it.
	 */
	private void showLastObservation(MapView mapView, PoiOverlay itemizedOverlay) {
		String locationName = LocationPreferences.getActiveName();
		double lastPOILatitude  = LocationPreferences.getActiveLatitude();
		double lastPOILongitude = LocationPreferences.getActiveLongitude();

		// If either coordinate is at or below -1000, no marker is added and the overlay is only
		// populated while empty. For example, latitude 60.17 and longitude 24.94 both exceed
		// -1000, so the saved point is drawn.
		if (!(lastPOILongitude>-1000d && lastPOILatitude>-1000d)) {
			itemizedOverlay.refresh();
		} else {
			LatestObservations latestObservations;
			try {
				// A null result or an IOException leaves the map without a marker; the exception
				// is only logged.
				latestObservations = WeatherStorage.readLatestObservations(this.getFilesDir(), "latest_observations.txt");

				if (latestObservations != null) {
					// GeoPoint takes microdegrees, so 60.17 becomes 60170000; the int cast
					// truncates toward zero.
					GeoPoint currentGeoPoint = new GeoPoint((int)(lastPOILatitude * 1E6),(int) (lastPOILongitude * 1E6));
					itemizedOverlay.addPoint(currentGeoPoint, locationName, latestObservations.getSymbol());
					mapView.getController().animateTo(currentGeoPoint);
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	protected void loadData() {
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);	
		getSupportActionBar().setCustomView(R.layout.actionbar_title_center);
		
		TextView activityLabel = (TextView) findViewById(R.id.actionbar_title);
		activityLabel.setText(R.string.activity_label_pointofinterest);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up/Home is routed through navigateUp, which here simply closes the activity.
			navigateUp();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void navigateUp() {
		// finish closes only this activity, and the screen beneath it on the back stack returns.
		finish();
	}
}
