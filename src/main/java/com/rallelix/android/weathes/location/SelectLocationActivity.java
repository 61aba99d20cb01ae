/*
 * Lets the user pick a forecast location from recent history, a delayed text search, the
 * points-of-interest screen, or the device's own position. Each keystroke reschedules the activity
 * itself as a Runnable one second ahead, so run only searches after a pause in typing. Picking a
 * history or search row stores the location, clears files through WeatherStorage and ends with
 * result 101; the own-location menu item ends with 102. The list field that is non-null tells
 * onItemClick whether a position refers to history or to search results.
 */
package com.rallelix.android.weathes.location;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.rallelix.android.weathes.AppState;
import com.rallelix.android.weathes.IntentFactory;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.base.ListeningActivity;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.preference.LocationPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class SelectLocationActivity extends ListeningActivity implements
		TextWatcher, AdapterView.OnItemClickListener, Runnable, Comparator {
	
	static TagLogger log = FileLogger.getLogger(SelectLocationActivity.class
			.getSimpleName());
	
	/**
	 * Set only by loadLastLocation, from the last known coarse fix; hasLastLocation tells whether
	 * they hold one.
	 */
	float longitude;
	float latitude;
	Locale locale;
	
	private Handler handler;

	/**
	 * Static, so it is shared by every instance of this activity. run treats any nonzero value as
	 * a search in progress and defers.
	 */
	static int searchState = 0;
	
	ArrayList locationList = null;
	ArrayList historyList = null;
	boolean hasLastLocation = false;
	
	/**
	 * Orders NearbyLocation objects by name; any other type fails the cast.
	 */
	@Override
	public int compare(Object object, Object object2) {
		return compareLocations((NearbyLocation) object,
				(NearbyLocation) object2);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("SelectLocation.onCreate");
		locale = getResources().getConfiguration().locale;
		// Runs before setContentView because it only queries the location service and touches no
		// views.
		loadLastLocation();
		setContentView(R.layout.selectlocation);
		ListView lv = (ListView) findViewById(R.id.selectlocation_lv);
		lv.setOnItemClickListener(this);
		// Created on the main thread, so the delayed searches posted to it run there and can read
		// the text field.
		handler = new Handler();
		
		historyList = WeatherStorage.readLocationHistory(this,
				"location_history.txt", 5);
		// With empty history no adapter is set here, and the history caption keeps its layout
		// visibility.
		if (historyList.size() > 0) {
			TextView tv = (TextView) findViewById(R.id.selectlocation_history_tv);
			tv.setVisibility(View.VISIBLE);
			lv.setAdapter(new LocationHistoryAdapter(this, historyList));
			lv.invalidate();
		}
	}
	
	@Override
	protected void loadData() {
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflate the custom view
		View customNav = inflater.inflate(R.layout.actionbar_search, null);
		// The inflated actionbar_search view replaces the action bar title, which is hidden on the
		// line above.
		actionBar.setCustomView(customNav);
		
		EditText et = (EditText) this.findViewById(R.id.selectlocation_et);
		et.addTextChangedListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_select_location, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.menu_item_pick_poi:
			Intent intent = IntentFactory.newPoiIntent(this);
			// Request code 1 comes back to onActivityResult, which tracks the pick and closes with
			// 101.
			this.startActivityForResult(intent, 1);
			break;
		case R.id.menu_item_mylocation:
			// The caller gets 102 with no location chosen here.
			setResult(102);
			finish();
			break;
		case android.R.id.home:
			navigateUp();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public void navigateUp() {
		Intent upIntent = IntentFactory.newForecastIntent(this);

		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			// This activity is NOT part of this app's task, so create a
			// new task when navigating up.
			TaskStackBuilder.create(this)
					.addNextIntent(upIntent)
					.startActivities();
			finish();
		} else {
			// This activity is part of this app's task, so simply
			// navigate up to the logical parent activity.
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NavUtils.navigateUpTo(this, upIntent);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		log.debug("SelectLocation.onStop");
		// Drops any pending delayed search, so run does not fire after the activity has stopped.
		handler.removeCallbacks(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		log.debug("SelectLocation.onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		log.debug("SelectLocation.onPause");
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		log.debug("SelectLocation.onRestart");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		log.debug("SelectLocation.onDestroy");
	}
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		log.debug("SelectLocation.onActivityResult: requestCode: "
				+ requestCode + "; resultCode: " + resultCode + "; intent: "
				+ intent);
		// Request code 1 comes from the points-of-interest menu item and 2 from
		// FavouriteClickListener. Both close with 101 whatever resultCode the child returned; only
		// 1 is tracked, using the active name from LocationPreferences.
		switch (requestCode) {
		case 1:
		case 2:
			if (requestCode == 1) {
				String name = LocationPreferences.getActiveName();
				// Track the selection
				AppState.getInstance()
						.getTracker()
						.trackEvent("SelectLocation", "mapLocationSelected",
								name, 0);
			}
			setResult(101);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(final Editable e) {
		log.debug("afterTextChanged");
		// Removing before posting keeps one pending search at most. Typing three letters quickly
		// schedules three runs, but only the last survives, firing one second after the final
		// keystroke.
		handler.removeCallbacks(this);
		handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
	}
	
	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
	}
	
	/**
	 * Handles a click on a history or search result item.
	 */
	@Override
	public void onItemClick(final AdapterView parent, final View view,
			final int pos, final long id) {
		log.debug("SelectLocation, onItemClick; item: " + pos);
		// Search results set historyList to null, so after a search clicks resolve against
		// locationList.
		if (historyList != null) {
			if (historyList.size() >= pos) {
				SavedLocation location = (SavedLocation) historyList.get(pos);
				if (location != null) {
					// Track the selection
					AppState.getInstance()
							.getTracker()
							.trackEvent("SelectLocation",
									"historyLocationSelected",
									location.getName(), 0);
					// setLocation stores the choice before deleteFiles runs; the search branch
					// below repeats the same pair.
					WeatherStorage.setLocation(this, location.getLocation());
					WeatherStorage.deleteFiles(this);
				}
			}
		} else if (locationList != null) {
			if (locationList.size() >= pos) {
				NearbyLocation location = (NearbyLocation) locationList
						.get(pos);
				if (location != null) {
					log.debug("SelectLocation.onClick: "
							+ location.toString());
					// Track the selection
					AppState.getInstance()
							.getTracker()
							.trackEvent("SelectLocation",
									"searchLocationSelected",
									location.getName(), 0);
					WeatherStorage.setLocation(this, location.getLocation());
					WeatherStorage.deleteFiles(this);
				}
			}
		} else {
			log.error("onItemClick - both history and locationList are null!");
			return;
		}
		// Reached from both branches, including when the row held a null item, so the screen
		// closes with 101 either way.
		setResult(101);
		finish();
	}
	
	@Override
	public void run() {
		EditText et = (EditText) findViewById(R.id.selectlocation_et);
		String text = et.getText().toString();
		// Searches only for two or more characters, and only when no other search is active;
		// otherwise the query is tried again a second later.
		if ((text.length() > 1) && (searchState == 0)) {
			new LocationSearchTask(this)
					.execute(new String[] { text });
		} else if (text.length() > 1) {
			// Retries repeat every second while searchState stays nonzero and the text has two or
			// more characters. Shorter text schedules nothing, and the next edit starts the cycle
			// again through afterTextChanged.
			handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
		}
	}
	
	private void loadLastLocation() {
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		LocationManager lm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// true limits the choice to enabled providers; with none, null comes back and the
		// coordinates stay unset.
		String provider = lm.getBestProvider(c, true);
		if (provider != null) {
			Location lastLoc = lm.getLastKnownLocation(provider);
			if (lastLoc != null) {
				// Stored as float, so the double coordinates lose some precision.
				longitude = (float) lastLoc.getLongitude();
				latitude = (float) lastLoc.getLatitude();
				hasLastLocation = true;
			}
		}
	}
	
	/**
	 * Compare location's names.
	 */
	public int compareLocations(NearbyLocation rl1, NearbyLocation rl2) {
		// Plain String order, case-sensitive, without using the stored locale.
		return rl1.getName().compareTo(rl2.getName());
	}
}
