package com.rallelix.android.weathes.preference;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.base.BasePreferenceActivity;
import com.rallelix.android.weathes.widget.RefreshAlarmScheduler;

/**
 * Settings screen backed by the "Rallelix_prefs" shared preferences. List preferences show
 * their current entry as summary; changing the widget refresh interval reschedules the refresh alarm.
 */

public class RallelixAppPreferenceActivity extends BasePreferenceActivity implements 
	SharedPreferences.OnSharedPreferenceChangeListener	{
	

	/**
	 * index of the navigation menu item this screen was opened from
	 */
	private int sourceNavMenu;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        // The name must be set before addPreferencesFromResource so the inflated preferences read
        // and write "Rallelix_prefs" rather than the default preferences file.
        this.getPreferenceManager().setSharedPreferencesName("Rallelix_prefs");
        
        setContentView(R.layout.preference);

        readSourceNavMenu();

        // Must come before bindPreferenceValues, which looks the list preferences up by key;
        // findPreference returns null until this has run.
        addPreferencesFromResource(R.xml.preferences);

        // Set up a listener whenever a key changes
        getSharedPreferences("Rallelix_prefs", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        
        // Values come from PreferenceStore so keys never written yet show the built-in defaults,
        // for example "60" for the refresh interval.
        bindPreferenceValues();
	}
	
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Unregistered after super.onDestroy; the same "Rallelix_prefs" instance is used so the
		// listener registered in onCreate is removed.
		getSharedPreferences("Rallelix_prefs", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
	
		// Fires for any change to the file, including writes made elsewhere while this screen is
		// open; keys without a preference here give null and are ignored.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) preference;
			preference.setSummary(listPref.getEntry());
			
			// Only list preferences reach this check, so the alarm is rescheduled just when the
			// interval is changed through a list entry.
			if(key.equalsIgnoreCase("widget_refresh_interval"))
			{
				RefreshAlarmScheduler.scheduleRefreshAlarm(RallelixWeatherApplication.getInstance());
			}
		}
	}

	
	/**
	 * Get preference title to display as summary. 
	 * @param curValue list value
	 * @param titlesResId string array titles id
	 * @param codesResId string array values id
	 * @return title string, or null if the value is not in the values array
	 */
	private String getPreferenceSummary(String curValue, int titlesResId, int codesResId) {
		
		Resources res = getResources();
		
		// A stored value absent from the values array gives a negative index and so a null
		// summary; the titles array must stay in the same order as the values array.
		int index = WeatherStorage.indexOfString(curValue, res.getStringArray(codesResId));
		if(index < 0)
			return null;
		
		return res.getStringArray(titlesResId)[index];
	}
	
	
	/**
	 * Sets stored values and their titles as summaries on the list preferences
	 */
	private void bindPreferenceValues() {
		
		PreferenceStore prefs = PreferenceStore.getInstance(this);
		
		// bind measure
		String curValue = (String) prefs.getPreference("measure");
        // Each key must exist as a ListPreference in R.xml.preferences, or this cast or the
        // following call fails.
        ListPreference listPref = (ListPreference) findPreference("measure");
        listPref.setValue(curValue);
        listPref.setSummary(getPreferenceSummary(curValue, R.array.preference_measure_titles, R.array.preference_measure_values));
        
		// bind widget refresh interval
		curValue = (String) prefs.getPreference("widget_refresh_interval");
        listPref = (ListPreference) findPreference("widget_refresh_interval");
        listPref.setValue(curValue);
        listPref.setSummary(getPreferenceSummary(curValue, R.array.preference_widget_update_frequency_titles, R.array.preference_widget_update_frequency_values));
        
		// bind animation modes
		curValue = (String) prefs.getPreference("rain");
        listPref = (ListPreference) findPreference("rain");
        listPref.setValue(curValue);
        listPref.setSummary(getPreferenceSummary(curValue, R.array.preference_animation_mode_titles, R.array.preference_animation_mode_values));
 
		// The cloud mode shares the rain mode's title and value arrays.
		curValue = (String) prefs.getPreference("cloud");
        listPref = (ListPreference) findPreference("cloud");
        listPref.setValue(curValue);
        listPref.setSummary(getPreferenceSummary(curValue, R.array.preference_animation_mode_titles, R.array.preference_animation_mode_values));
	}
	

	/**
	 * Sets up the customized action bar
	 */
	@Override
	protected void loadData() {
		
		// Set customized action bar
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(R.layout.actionbar_title_center);
		TextView title = ((TextView)findViewById(R.id.actionbar_title));
		title.setText(R.string.menu_settings);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation just finishes this screen through navigateUp.
			navigateUp();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	private void readSourceNavMenu() {

		// Get extra
		sourceNavMenu = getIntent().getIntExtra("SourceNavMenu", 0);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Save navigation menu index
		outState.putInt("source_nav_menu", sourceNavMenu);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		// Restore navigation menu index
		sourceNavMenu = savedInstanceState.getInt("source_nav_menu");
	}
	
	
	@Override
	public void navigateUp() {
		// Navigate to previous page
		finish();
	}
}
