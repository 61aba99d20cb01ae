/*
 * Shows the saved favourite locations with their latest weather and lets the user pick, add,
 * delete or reorder them. The list is read from favourites.txt in onCreate, shared with
 * FavouritesAdapter, and written back after every change. Weather for each favourite comes from a
 * favourites_data/<name>.txt file. onStart reads the files that are under an hour old and sends
 * the rest to UpdateFavouritesDataService. When the service broadcasts FAVOURITES_UPDATE,
 * FavouritesUpdateReceiver calls refreshItemData and redraws the list, but only between onResume
 * and onPause, while the receiver is registered.
 */
package com.rallelix.android.weathes.favourites;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rallelix.android.weathes.AppState;
import com.rallelix.android.weathes.IntentFactory;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.base.ListeningActivity;
import com.rallelix.android.weathes.forecast.LatestObservations;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.location.SavedLocation;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.preference.PreferenceStore;
import com.rallelix.android.weathes.service.UpdateFavouritesDataService;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FavouritesActivity
extends ListeningActivity
implements AdapterView.OnItemClickListener
{
	/**
	 * Shared with FavouritesUpdateReceiver, which logs through it.
	 */
	static TagLogger log = FileLogger.getLogger(FavouritesActivity.class.getSimpleName());

	/**
	 * SavedLocation entries in display order, with the top of the list at index 0. The adapter
	 * holds this same list, so changes made here must be followed by notifyDataSetChanged.
	 */
	private ArrayList items;
	FavouritesAdapter adapter;
	/**
	 * Navigation index passed to IntentFactory to choose the activity that up navigation returns
	 * to.
	 */
	private int sourceNavMenu;

	/**
	 * Created once per activity so that the same instance can be unregistered in onPause.
	 */
	private FavouritesUpdateReceiver updateReceiver = new FavouritesUpdateReceiver(this);

	/**
	 * Any exception during setup is logged and the rest of the setup is skipped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.error("FavouritesActivity - onCreate");
		try
		{
			super.onCreate(savedInstanceState);

			// A window feature has to be requested before setContentView, so this call must stay
			// ahead of it.
			requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

			setContentView(R.layout.favourites);

			setSupportProgressBarIndeterminateVisibility(false);

			readSourceNavMenu();

			ListView favouritesLV = (ListView)findViewById(R.id.favourites_lv);
			favouritesLV.setOnItemClickListener(this);
			// Reads at most 100 saved favourites; every write below uses the same file name and
			// limit.
			items = WeatherStorage.readLocationHistory(this, "favourites.txt", 100);
			Intent intent = getIntent();
			if (intent != null)
			{
				// A caller may pass a location to add. It is inserted at the top only when both
				// coordinates are at least -999.0 and no favourite already has the same name.
				LocationParcelable location = intent.getParcelableExtra("add_location");
				if (location != null)
				{
					String locationKey = location.getName();
					double longitude = location.getLongitude();
					double latitude = location.getLatitude();
					if ((location != null) && (longitude >= -999.0) && (latitude >= -999.0))
					{
						if (findByKey(locationKey) == null)
						{
							SavedLocation newItem = new SavedLocation(location);
							items.add(0, newItem);
							WeatherStorage.writeLocationHistory(this, "favourites.txt", items, 100);
						}
					}
				}
				else
				{
					log.error("FavouritesActivity - Error in intent extra");
				}
			}
			// The adapter gets the items reference itself rather than a copy, so later edits to
			// items show after a notify.
			adapter = new FavouritesAdapter(items);
			favouritesLV.setAdapter(adapter);

			favouritesLV.invalidate();
			registerForContextMenu(favouritesLV);

			// Runs last because it checks the loaded items for the active location.
			setupAddCurrent();
		}
		catch(Exception e)
		{
			log.error("Favourites.onCreate", e);
		}
	}

	/**
	 * Sets up the action bar with up navigation and a custom centred title in place of the default
	 * title.
	 */
	@Override
	protected void loadData() {

        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.actionbar_title_center);

        TextView tv = (TextView) findViewById(R.id.actionbar_title);
        tv.setText(R.string.menu_favourites);
        
	}

	/**
	 * Runs every time the activity becomes visible, so data older than an hour is requested again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Update the favourite locations weather data
		updateFavouritesData();
	}

	/**
	 * Registration here is paired with unregistration in onPause. Broadcasts sent while the
	 * activity is paused are not received.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		log.debug("Favourites.onResume");

		IntentFilter filter = new IntentFilter("com.rallelix.weather.android.service.FAVOURITES_UPDATE");
		registerReceiver(updateReceiver, filter);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		log.debug("Favourites.onPause");
		unregisterReceiver(updateReceiver);
	}
	
	/**
	 * Returns true without adding items, so the action bar gets no options of its own.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
	}	

	/**
	 * The home button goes through navigateUp; any other item goes to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rv = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
        		navigateUp();
                break;
            }

            default: {
                rv = super.onOptionsItemSelected(item);
                break;
            }
        }

        return rv;
    }
    
	private void readSourceNavMenu() {
		// Defaults to 0 when the starting intent carries no index.
		sourceNavMenu = getIntent().getIntExtra("SourceNavMenu", 0);
	}

	/**
	 * Saves the navigation index so that up navigation still targets the same screen after the
	 * activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("source_nav_menu", sourceNavMenu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		sourceNavMenu = savedInstanceState.getInt("source_nav_menu");
	}

	/**
	 * When the up target is not in the current task, this builds a new back stack for it and
	 * finishes. Otherwise it returns to the existing instance.
	 */
	@Override
	public void navigateUp() {
		Intent upIntent = IntentFactory.newIntentForNavIndex(this, sourceNavMenu);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this).addNextIntent(upIntent).startActivities();
            finish();
        } else {
	        NavUtils.navigateUpTo(this, upIntent);
	    }
	}

	/**
	 * Makes the tapped favourite the active location and deletes the files from WeatherStorage. It
	 * then finishes with result 101, the same result onActivityResult uses.
	 */
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (items != null) {
			SavedLocation item = (SavedLocation) items.get(position);
			
	        AppState.getInstance().getTracker().trackEvent("Favourites", "favouritesSelected", item.getName(), 0);

			WeatherStorage.setLocation(this, item.getLocation());
			
			WeatherStorage.deleteFiles(this);
			
			setResult(101);
			finish();
		}
	}

	/**
	 * Delete is always offered. Up is offered except on the first row and Down except on the last.
	 * With three rows, row 0 gets Delete and Down, and row 2 gets Delete and Up.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.favourites_lv) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			int position = info.position;
			menu.add(0, 100, 0, R.string.context_menu_favourites_delete);
			if (position > 0)
				menu.add(0, 101, 0, R.string.context_menu_favourites_up);
			if (position < items.size()-1)
				menu.add(0, 102, 0, R.string.context_menu_favourites_down);
		}
	}

	/**
	 * Item ids 100, 101 and 102 match the ids added in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		super.onContextItemSelected(item);
		switch (item.getItemId()) {
		case 100: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			int position = info.position;
			// Remove the favourite
			SavedLocation deletedItem = (SavedLocation)items.remove(position);
			adapter.notifyDataSetChanged();
			WeatherStorage.writeLocationHistory(this, "favourites.txt", items, 100);
			// and its file
			File rootDir = getFilesDir();
			File favouritesDir = new File(rootDir, "favourites_data");
			String fileName = deletedItem.getName() + ".txt";
			final File fileToDelete = new File(favouritesDir, fileName);
			fileToDelete.delete();
			break;
			}
		case 101: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			int position = info.position;
			if (position > 0) {
				// Swap with the one above in the list
				SavedLocation upItem = (SavedLocation)items.remove(position-1);
				SavedLocation downItem = (SavedLocation)items.remove(position-1);
				items.add(position-1, downItem);
				items.add(position, upItem);
				adapter.notifyDataSetChanged();
				WeatherStorage.writeLocationHistory(this, "favourites.txt", items, 100);
			}
			break;
		}
		case 102: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			int position = info.position;
			if (position < items.size()-1) {
				// Swap with the one below in the list
				SavedLocation topItem = (SavedLocation)items.remove(position);
				SavedLocation downItem = (SavedLocation)items.remove(position);
				items.add(position, downItem);
				items.add(position+1, topItem);
				adapter.notifyDataSetChanged();
				WeatherStorage.writeLocationHistory(this, "favourites.txt", items, 100);
			}
			break;
		}
		}
		return true;
	}
	  
	/**
	 * Request code 1 records the active location name and finishes with result 101, as picking a
	 * favourite does. Other request codes are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.debug("Favourites.onActivityResult: requestCode: " + requestCode + "; resultCode: " + resultCode + "; intent: " + data);
		switch (requestCode) {
		case 1:
			String location = LocationPreferences.getActiveName();
			AppState.getInstance().getTracker().trackEvent("SelectLocation", "mapLocationSelected", location, 0);
			setResult(101);
			finish();
			break;
		}
	}
 
	/**
	 * Shows the add-current row only when the active location's name does not match any favourite.
	 * Names longer than 14 characters are cut to 14 plus "...", so a 20-character name shows as 17
	 * characters.
	 */
	private void setupAddCurrent() {
		String displayName = LocationPreferences.getActiveName();
		if (!containsLocation(displayName))
		{
			TextView currentNameTV = (TextView)findViewById(R.id.favourites_add_current_tv);
			if (displayName.length() > 14)
				displayName = displayName.substring(0, 14) + "...";
			currentNameTV.setText(displayName);
			View addCurrentView = findViewById(R.id.favourites_add_current_row);
			addCurrentView.setVisibility(View.VISIBLE);
			Button addCurrentButton = (Button)findViewById(R.id.favourites_add_current_bt);
			addCurrentButton.setOnClickListener(new AddCurrentClickListener(this));
		}
	}

	/**
	 * Compares by name only, scanning the list from the top.
	 */
	private boolean containsLocation(String displayName) {
		boolean found = false;
		for (int i = 0; i < items.size(); i++) {
			SavedLocation location = (SavedLocation)items.get(i);
			String favouriteName = location.getName();
			if (displayName.equals(favouriteName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Inserts the active location at the top, saves the list and hides the add row. It then asks
	 * the service for weather for this one location and may show the instructions toast. It does
	 * no duplicate check of its own; the row it hides is only shown when the name is absent.
	 */
	final void addCurrentLocation() {
		if (LocationPreferences.getActiveLocation() != null)
		{
			SavedLocation newItem = new SavedLocation(LocationPreferences.getActiveLocation());
	
			items.add(0, newItem);
			WeatherStorage.writeLocationHistory(this, "favourites.txt", items, 100);
			adapter.notifyDataSetChanged();
			View addCurrentView = findViewById(R.id.favourites_add_current_row);
			addCurrentView.setVisibility(View.GONE);
			// Asks the container to lay out again now that the add row is gone.
			LinearLayout container = (LinearLayout)findViewById(R.id.favourites_layout);
			container.requestLayout();
			
			ArrayList locationList = new ArrayList();
			locationList.add(newItem.getLocation());
			startUpdateService(locationList);

			showFavouritesInstructions();
		}
	}

	/**
	 * The toast appears once; after that the favourites_instructions preference is set to TRUE.
	 */
	private void showFavouritesInstructions() {
		PreferenceStore store = PreferenceStore.getInstance(this);
	    Boolean showed = (Boolean)store.getPreference("favourites_instructions");
	    if (!showed) {
		    Toast.makeText(this, getString(R.string.favouritesinstr), Toast.LENGTH_LONG).show();
	    	store.setPreference("favourites_instructions", Boolean.TRUE);
	    }
	}

	/**
	 * Every item starts out stale. A data file whose name without ".txt" matches an item counts as
	 * fresh if it was modified within 60*60*1000 = 3,600,000 ms; its data is read and may still
	 * mark the item stale. A file 30 minutes old is read, while one 90 minutes old leaves the item
	 * stale. Items with no file stay stale.
	 */
	private void updateFavouritesData() {
		if (items != null) {
			long currentTime = System.currentTimeMillis();
			markAllStale();
			File rootDir = getFilesDir();
			File favouritesDir = new File(rootDir, "favourites_data");
			boolean itemUpdated = false;
			if (favouritesDir.exists()) {
				File[] locationFiles =favouritesDir.listFiles();
				for (int i = 0; i < locationFiles.length; i++) {
					File file = locationFiles[i];
					String fileName = file.getName();
					if (fileName.endsWith(".txt")) {
						// Strips ".txt" to get the key, which is compared with item names, the
						// same names the files are written and deleted under.
						String locationKey = fileName.substring(0, fileName.length()-4);
						log.debug("favourites key: '" + locationKey + "'");
						SavedLocation item = findByKey(locationKey);
						if (item != null) {
							long fileTime = file.lastModified();
							log.debug("currentTime: " + Long.toString(currentTime) + "; fileTime: " +  Long.toString(fileTime));
							// A stale item keeps whatever values it already shows until the
							// service refreshes it.
							boolean obsolete = currentTime - fileTime > 60*60*1000L;
							item.setObsolete(obsolete);
							if (!obsolete) {
								readItemData(favouritesDir, fileName, item);
								itemUpdated = true;
							}
						}
					}
				}
			}
			else {
				// Creates the directory the update service's files are read from.
				favouritesDir.mkdir();
			}

			// Build a list of obsolete items to update
			ArrayList obsoleteItems = new ArrayList();
			for (int i = 0; i < items.size(); i++) {
				SavedLocation item = (SavedLocation)items.get(i);
				if (item.isObsolete()) {
					obsoleteItems.add(item.getLocation());
				}
				log.debug("Favourites, updateFavouritesData: " + item.getLocation() + " added to update list");
			}
			log.error("updated: " + itemUpdated);
			// The list is redrawn only when at least one item took new values from a file.
			if (itemUpdated)
				adapter.notifyDataSetChanged();
			// One service request covers all stale locations.
			if (obsoleteItems.size() > 0)
				startUpdateService(obsoleteItems);
		}
	}

	/**
	 * Returns the first item whose name equals the key, or null when there is none.
	 */
	private SavedLocation findByKey(String key) {
		SavedLocation found = null;
		for (int i = 0; i < items.size(); i++) {
			SavedLocation item = (SavedLocation)items.get(i);
			String name = item.getName();
			if (key.equals(name)) {
				found = item;
				break;
			}
		}

		return found;
	}

	private void markAllStale() {
		for (int i = 0; i < items.size(); i++) {
			SavedLocation item = (SavedLocation)items.get(i);
			item.setObsolete(true);
		}
	}

	/**
	 * Read the favourite location's weather data from file for the given location.
	 */
	private void readItemData(File favouritesDir, String fileName, SavedLocation item) {
		try {
			LatestObservations latestObservations = WeatherStorage.readLatestObservations(favouritesDir, fileName);
			// A file with no observation, or one that cannot be read, keeps the item stale.
			if (latestObservations != null) {
				item.setTemperature(WeatherStorage.formatSignedTemperature(this, latestObservations.getTemperature()));
				item.setTemperatureColor(WeatherStorage.getTemperatureColor(latestObservations.getTemperature()));
				item.setSymbol(latestObservations.getSymbol());
				item.setSummary(latestObservations.getComment());
			}
			else {
				// The latest observation is missing (does not exist) -> obsolete
				item.setObsolete(true);
			}
		} catch (IOException e) {
			log.warning("Favourites.readItemData", e);
			item.setObsolete(true);
		}
	}
	
	/**
	 * Shows the progress spinner while the service runs; FavouritesUpdateReceiver hides it when
	 * the service broadcasts. If startService returns null, the spinner is hidden here instead.
	 */
	private void startUpdateService(ArrayList locationList) {
		log.error("updateData");
		setSupportProgressBarIndeterminateVisibility(true);
		
		Intent intent = new Intent(this, UpdateFavouritesDataService.class);
		intent.putParcelableArrayListExtra("location_update_data", locationList);

		// Start the service
		ComponentName ret = startService(intent);
		if (ret == null) {
			log.error("UpdateFavouritesDataService start failed!");
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Unlike updateFavouritesData, this reads every matching file regardless of its age and does
	 * not redraw. The receiver calls notifyDataSetChanged afterwards.
	 */
	final void refreshItemData() {
		if (items != null) {
			// Read the files
			File rootDir = getFilesDir();
			File favouritesDir = new File(rootDir, "favourites_data");
			if (favouritesDir.exists()) {
				File[] locationFiles =favouritesDir.listFiles();
				for (int i = 0; i < locationFiles.length; i++) {
					File file = locationFiles[i];
					String fileName = file.getName();
					if (fileName.endsWith(".txt")) {
						String locationKey = fileName.substring(0, fileName.length()-4);
						log.debug("Update favourites key: '" + locationKey + "'");
						SavedLocation item = findByKey(locationKey);
						if (item != null) {
							readItemData(favouritesDir, fileName, item);
						}
					}
				}
			}
		}
	}
}
