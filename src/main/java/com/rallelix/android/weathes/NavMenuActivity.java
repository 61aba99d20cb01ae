/*
 * Abstract base activity that builds the action-bar navigation spinner, handles the options menu
 * and runs the automatic location flow its subclasses share. In that flow, startLocationFix
 * requests updates from the best enabled coarse provider. The first onLocationChanged stops those
 * updates, registers a LocationReceiver and starts GetNearestRallelixLocationService with the
 * coordinates. The receiver then stores the result and calls the subclass's locationFetched.
 * Switching views starts another activity for result (request codes 1–3), and this activity
 * finishes when that one returns. Subclasses supply cancelFetch, locationFetched,
 * onSettingsChanged, reloadData, refresh and onCancel, and they record their layout through
 * setActualLayout.
 */
package com.rallelix.android.weathes;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsLinearLayout;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rallelix.android.weathes.base.ListeningActivity;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.preference.PreferenceStore;
import com.rallelix.android.weathes.service.GetNearestRallelixLocationService;

import java.util.ArrayList;

public abstract class NavMenuActivity extends ListeningActivity implements DialogInterface.OnCancelListener,LocationListener {
	private static TagLogger log = FileLogger.getLogger(NavMenuActivity.class.getSimpleName());

	private IcsSpinner navSpinner;
	/**
	 * Snapshot of the rain, cloud and measure preferences taken just before the settings screen
	 * opens. It survives recreation through onSaveInstanceState and onRestoreInstanceState, so the
	 * pre-change values are still held when request 4 returns.
	 */
	protected String rainSetting;
	protected String cloudSetting;
	protected String measureSetting;

	/**
	 * Provider used by the latest location request; onStatusChanged reacts only to status changes
	 * from this provider.
	 */
	private String fixProvider = null;
	protected boolean locationConfigured = false;
	/**
	 * Set by showProgressDialog and cleared once onCreateDialog builds the dialog; while it is
	 * false, onCreateDialog returns null for id 1.
	 */
	private boolean progressPending = false;
	protected long lastReadTime = -1L;

	/**
	 * Persisted as preference last_nav_menu by setNavMenu; NavSpinnerListener reads this field
	 * directly.
	 */
	protected int navMenu = 0; // 0: forecast, 1: rain, 2: cloud, 3: meteogram

	/**
	 * One of the Constants LAYOUT_ codes, written only through setActualLayout, which
	 * LocationReceiver also calls.
	 */
	private int layoutState = Constants.LAYOUT_NOT_SET;

	/**
	 * Spinner labels in display order. Positions are not fixed, so indexOfNavItem and
	 * NavSpinnerListener map between positions and navMenu codes by comparing label text.
	 */
	protected ArrayList navItems = new ArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void loadData() {
		// The spinner is rebuilt on every load, so changes to the rain and cloud preferences show
		// up in the menu.
		setupNavSpinner();
	}

	private void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Forecast and meteogram are always listed, while rain and cloud are left out when their
	 * preference equals "off". Positions therefore shift: with rain off, cloud sits at position 1.
	 * Each call places a new spinner in a tab-bar layout that replaces the action bar's custom
	 * view.
	 */
	private void setupNavSpinner() {
		navItems.clear();
		navItems.add(getString(R.string.forecast));
		if (!PreferenceStore.getInstance(this).getPreference("rain").equals("off"))
			navItems.add(getString(R.string.rain));
		if (!PreferenceStore.getInstance(this).getPreference("cloud").equals("off"))
			navItems.add(getString(R.string.cloud));
		navItems.add(getString(R.string.menu_meteogram));

		ActionBar actionBar = getSupportActionBar();
		Context context = actionBar.getThemedContext();
		ArrayAdapter adapter = new ArrayAdapter(context, R.layout.sherlock_spinner_item, navItems);
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

		navSpinner = new IcsSpinner(this, null, R.attr.actionDropDownStyle);
		navSpinner.setAdapter(adapter);
		// The selection comes from navMenu. When the listener later reports this same item,
		// NavSpinnerListener sees no change and does not switch views.
		navSpinner.setSelection(indexOfNavItem(navMenu));
		navSpinner.setOnItemSelectedListener(new NavSpinnerListener(this));

		IcsLinearLayout tabLayout = (IcsLinearLayout) getLayoutInflater().inflate(R.layout.abs__action_bar_tab_bar_view, null);
		LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		navParams.gravity = Gravity.CENTER;
		tabLayout.addView(navSpinner, navParams);
		tabLayout.setGravity(Gravity.RIGHT);

		actionBar.setCustomView(tabLayout, new ActionBar.LayoutParams(Gravity.RIGHT));
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Maps a navMenu code to its label and returns that label's position. An unknown code, or a
	 * label hidden by preferences, makes indexOf return -1, which Math.max turns into 0, the
	 * forecast entry. For example, navMenu 1 with rain off selects position 0.
	 */
	private int indexOfNavItem(int navMenu) {
		String item = "";

		switch(navMenu) {
			case 0: item = getString(R.string.forecast);
				break;
			case 1: item = getString(R.string.rain);
				break;
			case 2: item = getString(R.string.cloud);
				break;
			case 3: item = getString(R.string.menu_meteogram);
				break;
		}
 		return Math.max(0, navItems.indexOf(item));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    /**
     * The item id is compared with navMenu first; when they are equal, nothing is handled and
     * false is returned. Ids not listed below also return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Intent intent = null;

        log.error("onOptionsItemSelected id:" + item.getItemId());
        if (navMenu != item.getItemId()) {
        	processed = true;

	        switch (item.getItemId()) {
	        	case R.id.menu_item_search:
	        		intent = IntentFactory.newSelectLocationIntent(this);
	        		// Request code 5 is shared with favourites. onActivityResult treats result 101
	        		// as a chosen location and 102 as a request for a location fix.
	        		startActivityForResult(intent, 5);
	                break;

	            case R.id.menu_item_mylocation:
	            	startLocationFix();
	                break;

	            case R.id.menu_item_refresh:
	            	refresh();
	                break;

	            case R.id.menu_item_favourites:
	            	intent = IntentFactory.newFavouritesIntent(this, navMenu);
	            	startActivityForResult(intent, 5);
	        		break;

	            case R.id.menu_item_settings:
			        // Copying the preferences before the settings screen opens keeps their old
			        // values in the fields for onSettingsChanged when request 4 returns.
			        PreferenceStore prefs = PreferenceStore.getInstance(this);
			        rainSetting = (String) prefs.getPreference("rain");
			        cloudSetting = (String) prefs.getPreference("cloud");
			        measureSetting = (String) prefs.getPreference("measure");

	                intent = IntentFactory.newPreferenceIntent(this, navMenu);
	                startActivityForResult(intent, 4);
	                break;

	            default:
	            	processed = false;
	        }
        }

        return processed;
    }
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Preserves the settings snapshot if the activity is destroyed and recreated while the
		// settings screen is open.
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putString("old_rain_settings", rainSetting);
		savedInstanceState.putString("old_cloud_settings", cloudSetting);
		savedInstanceState.putString("old_measure_settings", measureSetting);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		rainSetting = savedInstanceState.getString("old_rain_settings");
		cloudSetting = savedInstanceState.getString("old_cloud_settings");
		measureSetting = savedInstanceState.getString("old_measure_settings");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		AppState.getInstance().getTracker().b();
		AppState.getInstance().getTracker().d();
		
		// Removes any updates still requested by startLocationFix so that the location manager
		// stops calling back into this activity.
		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locMgr.removeUpdates(this);
	}

	/**
	 * Stores the new view code, then starts the matching activity for result. Meteogram reuses
	 * request code 3, the same as cloud. A code outside 0–3 is stored but starts nothing.
	 */
	public void switchNavMenu(int navMenu) {
		setNavMenu(navMenu);
		
		switch(this.navMenu) {
			case 0: startActivityForResult(IntentFactory.newForecastIntent(this), 1);
				break;
			case 1: startActivityForResult(IntentFactory.newRainAnimationIntent(this), 2);
				break;
			case 2: startActivityForResult(IntentFactory.newCloudAnimationIntent(this), 3);
				break;
			case 3: startActivityForResult(IntentFactory.newMeteogramIntent(this), 3);
				break;
		}
	}

	private void setNavMenu(int navMenu) {
		log.debug("setNavMenu: " + navMenu);
		PreferenceStore prefs = PreferenceStore.getInstance(this);
		
		this.navMenu = navMenu;
		
		// Persisting the code lets the last chosen view be read back later from the preference
		// store.
		prefs.setPreference("last_nav_menu", navMenu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log.debug("MenuActivity.onActivityResult: requestCode: " + requestCode + "; resultCode: " + resultCode + "; intent: " + intent);

		switch (requestCode) {
		case 1:
		case 2:
		case 3:
			// The view launched by switchNavMenu has returned, so this activity closes as well.
			finish();
			break;
		case 4:
			onSettingsChanged();
			break;
		case 5:
			switch (resultCode) {
			case 101:
				setLocationConfigured(true);
				reloadData();
				break;
			case 102:
				startLocationFix();
				break;
			}
			break;
		default:
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		switch (id) {
		case 1:
			if (progressPending) {
				dialog = new ProgressDialog(this);
				dialog.setCancelable(true);
				dialog.setIndeterminate(true);
				dialog.setMessage(getString(R.string.fetching));
				dialog.setOnCancelListener(this);

				// Cleared so that a later showDialog(1) call, as in dismissProgressDialog, does
				// not build a second dialog.
				progressPending = false;
			}
			log.debug("onCreateDialog callback for progressdialog: " + dialog);
		}

		return dialog;
	}

	/**
	 * Called first in every startLocationFix.
	 */
	protected abstract void cancelFetch();

	/**
	 * Treats the saved location as missing when the name is null or either coordinate is below
	 * -999 or NaN, since !(x >= -999) is also true for NaN. In that case it starts a location fix.
	 * For example, a latitude of -1000.0 triggers a fix.
	 */
	protected void createInitialLocation() {
		log.debug("maybeCreateInitialLocation");

		String name = LocationPreferences.getActiveName();
		double lat = LocationPreferences.getActiveLatitude();
		double lon = LocationPreferences.getActiveLongitude();
		if ((name == null) || !(lon >= -999.0D) || !(lat >= -999.0D)) {
			setLocationConfigured(false);
			startLocationFix();
		} else {
			setLocationConfigured(true);
		}
	}

	/**
	 * Cancels any running fetch first. If no enabled provider meets the criteria, only a toast
	 * appears and fixProvider keeps its previous value. Otherwise, updates arrive on the main
	 * looper no more often than every 10,000 ms or 5,000 m; onLocationChanged removes them after
	 * the first fix.
	 */
	public void startLocationFix() {
		log.error("startLocationFix");
		cancelFetch();

		Criteria criteria = new Criteria();
		// A network-level fix is enough to look up the nearest place.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String locationProvider = locMgr.getBestProvider(criteria, true);

		if (locationProvider == null) {
			Toast.makeText(this, getString(R.string.nolocprovider),Toast.LENGTH_LONG).show();
		} else {
			fixProvider = locationProvider;
			Toast.makeText(this, getString(R.string.tryingtofetchloc), Toast.LENGTH_LONG).show();
			locMgr.requestLocationUpdates(locationProvider, 10000L, 5000.0F, this, getMainLooper());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locMgr.removeUpdates(this);

		setLocationConfigured(true);
		setProgressBarIndeterminateVisibility(true);

		IntentFilter filter = new IntentFilter("com.rallelix.weather.android.service.NEAREST_LOCATION_UPDATE");
		BroadcastReceiver receiver = new LocationReceiver(this);
		registerReceiver(receiver, filter);

		double lat = location.getLatitude();
		double lon = location.getLongitude();

		log.error("onLocationChanged lat:" + lat + " lon:" + lon);

		Intent intent = new Intent(this, GetNearestRallelixLocationService.class);
		intent.putExtra("rough_location", new LocationParcelable(lat, lon));
		ComponentName cName = startService(intent);
		// startService returns null when no matching service is found, so the indicator shown
		// above is hidden again.
		if (cName == null) {
			log.error("GetNearestRallelixLocationService start failed!");
			setProgressBarIndeterminateVisibility(false);
			// No broadcast will come to unregister it.
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// not used
	}

	@Override
	public void onProviderEnabled(String provider) {
		// not used
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any status but AVAILABLE from the provider in use is reported as no provider.
		if ((fixProvider != null) && (fixProvider.equals(provider)) && (status != LocationProvider.AVAILABLE)) {
			Toast.makeText(this, getString(R.string.nolocprovider), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The action-bar title shows the active location's name.
	 */
	protected void applySavedLocation() {
		setActionBarTitle(LocationPreferences.getActiveName());
	}
	
	/**
	 * The flag must be set before showDialog(1) so that onCreateDialog builds the dialog. If id 1
	 * was created earlier and not removed, Android reuses it without calling onCreateDialog.
	 */
	protected void showProgressDialog() {
		log.debug("showProgressDialog invocation");

		progressPending = true;
		showDialog(1);
	}

	/**
	 * showDialog(1) runs before dismiss and remove. Because progressPending is normally false at
	 * this point, it creates no new dialog. Any exception from the three calls is logged as a
	 * warning and otherwise ignored.
	 */
	public void dismissProgressDialog() {
		log.debug("dismiss dialog");

		try {
			showDialog(1);
			dismissDialog(1);
			removeDialog(1);
		} catch (Exception e) {
			log.warning("HomeScreen.dismissProgressDialog", e);
		}
	}
	
	public void setLocationConfigured(boolean locationConfigured) {
		log.debug("setLocationConfigured: " + locationConfigured);
		this.locationConfigured = locationConfigured;
	}
	
	protected int getActualLayout() {
		return this.layoutState;
	}
	
	/**
	 * Stores the code and logs its name. An unknown code is still stored and is logged as null.
	 */
	public void setActualLayout(int state) {
		layoutState = state;
		String stateStr = null;
		switch (state) {
			case Constants.LAYOUT_NOCONF:
				stateStr = "LAYOUT_NOCONF";
				break;
			case Constants.LAYOUT_NODATA:
				stateStr = "LAYOUT_NODATA";
				break;
			case Constants.LAYOUT_DATA:
				stateStr = "LAYOUT_DATA";
				break;
			case Constants.LAYOUT_FETCHING:
				stateStr = "LAYOUT_FETCHING";
				break;
			case Constants.LAYOUT_NOT_SET:
				stateStr = "LAYOUT_NOT_SET";
				break;
		}
		
		log.debug("setActualLayout: " + stateStr);
	}

	/**
	 * Called by LocationReceiver after the nearest location has been saved through WeatherStorage.
	 */
	protected abstract void locationFetched();

	/**
	 * Called when the settings screen returns (request 4), while rainSetting, cloudSetting and
	 * measureSetting still hold the values from before it opened.
	 */
	protected abstract void onSettingsChanged();

	/**
	 * Called after search or favourites return result 101, once locationConfigured has been set to
	 * true.
	 */
	protected abstract void reloadData();
	
	/**
	 * Called from the refresh menu item.
	 */
	protected abstract void refresh();
}
