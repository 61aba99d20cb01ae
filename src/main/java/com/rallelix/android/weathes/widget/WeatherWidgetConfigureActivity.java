/*
 * Configures the location for one widget instance. onCreate reads the widget id and presets a
 * cancelled result, and onStart requires the terms to be accepted before opening location
 * selection. A picked location shows a confirm layout, and an auto-detect request waits for one
 * location fix. That fix is passed to a nearest-location service, whose broadcast a receiver
 * handles by storing the location and calling back into showConfigureLayout. Apply stores the
 * active location under the widget id, returns it to the host and asks for a forced network
 * update.
 */
package com.rallelix.android.weathes.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.TermsDialogs;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.base.ConfirmDialogFragment;
import com.rallelix.android.weathes.base.ListeningActivity;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.location.SelectLocationActivity;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.preference.PreferenceStore;
import com.rallelix.android.weathes.service.GetNearestRallelixLocationService;

/**
 * The configuration screen for the widget.
 * The config is specific for a widget ({@link AppWidgetManager#EXTRA_APPWIDGET_ID} so this activity should
 * be started with that intent extra.
 *
 */
public class WeatherWidgetConfigureActivity extends ListeningActivity implements LocationListener, View.OnClickListener {
	
    private static TagLogger logger = FileLogger.getLogger(WeatherWidgetConfigureActivity.class
            .getSimpleName());
    
	/**
	 * AppWidgetManager.INVALID_APPWIDGET_ID is 0, so an intent without extras keeps this value and
	 * the activity finishes.
	 */
	private int appWidgetId = 0;
	/**
	 * Set on every launch of selection and never reset, so onStart runs after returning from
	 * selection do not open it again.
	 */
	private boolean selectingLocation;
	/**
	 * The provider picked in requestLocation; onStatusChanged reports only on this one.
	 */
	private String providerName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logger.debug("WidgetConfigure.onCreate");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Any exit before Apply leaves this cancelled result, so the host does not place the
		// widget.
		setResult(RESULT_CANCELED);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		logger.debug("appWidgetId: "+appWidgetId);
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		logger.debug("WidgetConfigure.onStart");
		
		Boolean isAccepted = (Boolean)PreferenceStore.getInstance(this).getPreference("tc_accepted");
		if (isAccepted) {
			startLocationSelectionIfReady();
		} else {
			// The user's answer comes back through onPositiveClick or onNegativeClick.
			TermsDialogs.showTermsDialog(this, getSupportFragmentManager());
		}
	}
	
	private void startLocationSelectionIfReady() {
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !selectingLocation) {
			Intent loc = new Intent(this, SelectLocationActivity.class);
			selectingLocation = true;
			startActivityForResult(loc, 5);			
		}
	}
	
	@Override
	public void onNegativeClick(ConfirmDialogFragment frag, int dialogId, Bundle dialogInfo) {
		// Declining the terms closes the screen with the cancelled result.
		if (dialogId == R.id.dialog_tc) {
			frag.dismiss();
			finish();
		} else {
			super.onNegativeClick(frag, dialogId, dialogInfo);
		}
	}
	
	@Override
	public void onPositiveClick(ConfirmDialogFragment frag, int dialogId, Bundle dialogInfo) {
		if (dialogId == R.id.dialog_tc) {
			frag.dismiss();
			
			// Stored, so later starts skip the dialog.
			PreferenceStore.getInstance(this).setPreference("tc_accepted", true);
			startLocationSelectionIfReady();
		} else {
			super.onPositiveClick(frag, dialogId, dialogInfo);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		logger.debug("WidgetConfigure.onResume");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		logger.debug("WidgetConfigure.onPause");
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		logger.debug("WidgetConfigure.onRestart");
	}
	
	
	@Override
	public void onStop()
	{
		super.onStop();
		logger.debug("WidgetConfigure.onStop");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		logger.debug("WidgetConfigure.onDestroy");
		// A fix still awaited when the screen goes is no longer wanted.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}
	
	@Override
	protected void loadData() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("WidgetConfigure.onActivityResult: requestCode: " + requestCode + "; resultCode: " + resultCode + "; intent: " + data);
		
		switch (requestCode) {
		// 5 is the request code both selection launches use.
		case 5:
			// 101: a location was selected; 102: auto-detection was requested
			switch (resultCode) {
			case 101:
				showConfigureLayout();
				break;
				
			case 102:
				requestLocation();
				break;
				
			// Any other result, including backing out of selection, cancels configuration.
			default:
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
			break;
		}
	}

	/**
	 * Also called by the nearest-location receiver after auto-detection; it replaces the content
	 * view and shows the active location's name, plus its country when an address exists.
	 */
	final void showConfigureLayout()
    {	
		setContentView(R.layout.widget_configure);
		
		Button button = (Button)findViewById(R.id.btn_widget_configure_apply);
		button.setOnClickListener(this);

		button = (Button)findViewById(R.id.btn_widget_configure_cancel);
		button.setOnClickListener(this);
		
		// show the currently active location
		String currentName = LocationPreferences.getActiveName();
        TextView text = (TextView)findViewById(R.id.text_widget_configure_location);
        text.setText(currentName);
        
        String currentAddress = LocationPreferences.getActiveAddress();
        text = (TextView)findViewById(R.id.text_widget_configure_country);
        if (!TextUtils.isEmpty(currentAddress)) {
        	text.setVisibility(View.VISIBLE);
        	text.setText(WeatherStorage.getCountryName(currentAddress));
        } else {
        	text.setVisibility(View.GONE);
        }
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_widget_configure_apply:
			// store the current active location for this widget
			LocationPreferences.setLocation(appWidgetId,
					LocationPreferences.getActiveLocation());
			
			// The result must carry the widget id for the host to accept the configuration.
			Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            
            // simulate a force update
            WeatherStorage.notifyWidgetNetForced(this);

			finish();
			break;

		case R.id.btn_widget_configure_cancel:
			// Cancel reopens location selection instead of closing the screen.
			startLocationSelection();
			break;
			
		default:
			break;
		}
	}
	
	public void requestLocation() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		
		// Get the best enabled location provider
		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With enabledOnly true, the result is null when no matching provider is enabled.
		String provider = locMgr.getBestProvider(criteria, true);
		if (provider == null) {
			Toast.makeText(this, getString(R.string.nolocprovider), Toast.LENGTH_LONG).show();
			
			startLocationSelection();
		} else {
			providerName = provider;
			Toast.makeText(this, getString(R.string.tryingtofetchloc), Toast.LENGTH_LONG).show();
			// Asks for updates at least 10000 ms and 5000 m apart, delivered on the main thread;
			// they are removed at the first fix or in onDestroy.
			locMgr.requestLocationUpdates(provider, 10000, 5000, this, getMainLooper());
		}
	}
	
	final void startLocationSelection() {
		Intent loc = new Intent(this, SelectLocationActivity.class);
		selectingLocation = true;
		startActivityForResult(loc, 5);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		// The progress indicator stays visible until the receiver hides it.
		setProgressBarIndeterminateVisibility(true);

		IntentFilter filter = new IntentFilter("com.rallelix.weather.android.service.NEAREST_LOCATION_UPDATE");
		// The receiver unregisters itself when the first matching broadcast arrives.
		registerReceiver(new NearestLocationReceiver(this), filter);

		Intent service = new Intent(this, GetNearestRallelixLocationService.class);
		// Only latitude and longitude of the fix are passed to the service.
		service.putExtra("rough_location", new LocationParcelable(location.getLatitude(), location.getLongitude()));
		ComponentName result = startService(service);

		// startService returns null when the service is not found, so the indicator is hidden
		// again.
		if (result == null) {
			logger.error("GetNearestRallelixLocationService start failed!");
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Reports only when the chosen provider moves away from AVAILABLE.
		if (providerName != null && providerName.equals(provider) && status != LocationProvider.AVAILABLE) {
	        Toast.makeText(this, getString(R.string.nolocprovider), Toast.LENGTH_LONG).show();
		}
	}
}
