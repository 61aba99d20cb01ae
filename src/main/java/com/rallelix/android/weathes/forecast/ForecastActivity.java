/*
 * Shows the forecast for the active location. On start it chooses the location (app launch or
 * widget), then either reads stored observations and forecasts from files or starts
 * UpdateForecastDataService and waits. ForecastUpdateReceiver is registered only between onResume
 * and onPause. When the service broadcasts, it calls readDataFiles, which trims the daily list,
 * groups hourly forecasts per day and notifies data listeners. updateScreen chooses between the
 * no-config, fetching, no-data and data layouts. In the data layout a daily or hourly fragment is
 * loaded through ForecastHandler messages, and the fragments pull their data through the public
 * getters.
 */
package com.rallelix.android.weathes.forecast;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.rallelix.android.weathes.AppState;
import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.NavMenuActivity;
import com.rallelix.android.weathes.Constants;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.WidgetKeys;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.Sets;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.preference.PreferenceStore;
import com.rallelix.android.weathes.service.UpdateAnimationDataService;
import com.rallelix.android.weathes.service.UpdateForecastDataService;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class ForecastActivity extends NavMenuActivity implements AdapterView.OnItemClickListener, OnPageChangedListener {

  /**
   * Package-visible so ForecastUpdateReceiver logs under this class's tag.
   */
  final static TagLogger log = FileLogger.getLogger(ForecastActivity.class.getSimpleName());

  /**
   * 0 means nothing loaded yet, 1 the daily list, 2 the hourly pager; saved and restored across
   * recreation.
   */
  private int activeFragmentId = 0;
  private Fragment currentFragment;

  /**
   * 0 means the activity was opened from the app rather than from a widget.
   */
  private int starterWidgetId;
  /**
   * Current hourly pager page, kept up to date by onPageChanged; -1 until a page is known.
   */
  private int activeFragmentPage = -1;
  private LatestObservations latestObservations;

  private ForecastUpdateReceiver updateReceiver = new ForecastUpdateReceiver(this);
  private ArrayList dailyForecasts = new ArrayList();
  private ArrayList hourlyForecasts = new ArrayList();
  /**
   * One list per entry of dailyForecasts at the same index, rebuilt by groupHourlyForecasts.
   */
  private ArrayList hourlyForecastsByDay = new ArrayList();

  private Set dataListeners = Sets.wrapEmpty(new WeakHashMap());
  private Handler handler = new ForecastHandler(this);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    log.debug("Forecast.onCreate");
    setContentView(R.layout.activity_forecast);
    restoreState(savedInstanceState);
    // Defaults to 0 when the intent has no widget id, which isLaunchedFromApp treats as an app
    // launch.
    starterWidgetId = getIntent().getIntExtra(WidgetKeys.widgetIdKey, 0);
    log.debug("starterWidgetID: " + starterWidgetId);
    navMenu = 0;
  }

  @Override
  public void onStart() {
    super.onStart();
    log.debug("Forecast.onStart");
    // A widget launch makes that widget's location active and marks the location configured before
    // any data is read.
    if (isLaunchedFromApp()) {
      createInitialLocation();
    } else {
      LocationPreferences.setActiveLocation(LocationPreferences.getLocation(starterWidgetId));
      setLocationConfigured(true);
    }
    applySavedLocation();
    // True means a fetch was started, so the fetching layout stays until the update broadcast
    // arrives.
    if (readOrFetchData()) {
      setContentView(R.layout.fragment_fetching);
      setActualLayout(Constants.LAYOUT_FETCHING);
    } else {
      // Otherwise the files were read or no location is set; with no observations this shows the
      // fetching layout.
      updateScreen(Constants.LAYOUT_FETCHING);
      if (WeatherStorage.isLatestObservationsStale(this)) {
        log.debug("onStart -> updateData");
        updateData();
      } else if ((lastReadTime != -1L) && System.currentTimeMillis() - lastReadTime > 5400000L) {
        // stored data was read more than 90 minutes ago
        try {
          readDataFiles();
          updateScreen(Constants.LAYOUT_FETCHING);
        } catch (IOException e) {
          log.warning("Forecast, unable to read stored data");
        }
      }
    }

    AppState.getInstance().getTracker().trackEvent("Forecast", "onStart", LocationPreferences.getActiveName(), 0);
    // Clears the widget id in both the intent and the field, so a later onStart is treated as an
    // app launch and keeps the current location.
    getIntent().putExtra(WidgetKeys.widgetIdKey, 0);
    starterWidgetId = 0;
    log.debug("Forecast.onStart ends");
  }

  private boolean isLaunchedFromApp() {
    return starterWidgetId == 0;
  }

  @Override
  public void onResume() {
    super.onResume();
    log.debug("Forecast.onResume");
    applySavedLocation();
    IntentFilter filter = new IntentFilter("com.rallelix.weather.android.service.FORECAST_UPDATE");
    // Broadcasts sent while the activity is paused are not received, because onPause unregisters
    // this receiver.
    registerReceiver(updateReceiver, filter);
  }

  @Override
  public void onPause() {
    super.onPause();
    log.debug("Forecast.onPause");
    unregisterReceiver(updateReceiver);
  }

  @Override
  public void onRestart() {
    super.onRestart();
    log.debug("Forecast.onRestart");
    AdView adView = (AdView) findViewById(R.id.homescreen_adView);
    if (adView != null) {
      adView.loadAd(new AdRequest());
    }
    log.debug("Forecast.onRestart ends");
  }

  @Override
  public void onStop() {
    super.onStop();
    log.debug("Forecast.onStop");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    log.debug("Forecast.onDestroy");
  }

  private void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Bundle.getInt returns 0 for a missing key, which means no fragment.
      activeFragmentId = savedInstanceState.getInt("FRAGMENT_ID");
      activeFragmentPage = savedInstanceState.getInt("FRAGMENT_PAGE");
      log.error("Restored mActiveFragmentID:" + activeFragmentId + " mActiveFragmentPage:" + activeFragmentPage);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outBundle) {
    super.onSaveInstanceState(outBundle);
    outBundle.putInt("FRAGMENT_ID", activeFragmentId);
    outBundle.putInt("FRAGMENT_PAGE", activeFragmentPage);
  }

  /**
   * removeMessages drops any load still queued, so after two quick calls only the second runs.
   */
  public void postLoadFragment(int mode, int pos, boolean animate) {
    handler.removeMessages(1);
    Message msg = handler.obtainMessage();
    msg.what = 1;
    msg.arg1 = mode;
    msg.arg2 = pos;
    msg.obj = Boolean.valueOf(animate);
    handler.sendMessage(msg);
  }

  /**
   * Mode 1 builds the daily list fragment and mode 2 the hourly pager opened at page pos. The
   * slide direction differs so that going to hourly and coming back look opposite.
   */
  void loadFragment(int mode, int pos, boolean animate) {
    log.error("loadFragment mode:" + mode + " pos:" + pos);
    FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
    switch (mode) {
      case 1:
        currentFragment = new ForecastDailyFragment();
        if (animate) {
          fTrans.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        break;
      case 2:
        currentFragment = new ForecastHourlyPagerFragment();
        ((ForecastHourlyPagerFragment) currentFragment).addListener(this);
        Bundle args = new Bundle();
        args.putInt(ForecastHourlyPagerFragment.ARG_PAGE, pos);
        currentFragment.setArguments(args);
        if (animate)
          fTrans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        break;
    }

    if (currentFragment != null) {
      fTrans.replace(R.id.layout_content, currentFragment);
      fTrans.commit();
      // Recorded so updateScreen can reload the same fragment and onBackPressed knows whether the
      // hourly view is showing.
      activeFragmentId = mode;
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    dismissProgressDialog();
  }

  /**
   * Checks run in this order: no location gives no-config, observations present give the data
   * layout, otherwise origin chooses no-data or fetching.
   */
  final void updateScreen(int origin) {
    log.debug("Forecast.updateScreen");
    AdView adView;
    if (!locationConfigured) {
      if (getActualLayout() != Constants.LAYOUT_NOCONF) {
        setContentView(R.layout.fragment_noconf);
        setActualLayout(Constants.LAYOUT_NOCONF);
      }
      return;
    }

    if (latestObservations != null) {
      // The content view is replaced only when the layout changes, so repeated calls keep the
      // current view and ad.
      if (getActualLayout() != Constants.LAYOUT_DATA) {
        setContentView(R.layout.activity_forecast);
        setActualLayout(Constants.LAYOUT_DATA);
        adView = (AdView) findViewById(R.id.homescreen_adView);
        adView.loadAd(new AdRequest());
      }
      if (activeFragmentId != 0) {
        // Restores the last view, e.g. mode 2 at its saved page after a rotation; otherwise shows
        // the daily list.
        postLoadFragment(activeFragmentId, activeFragmentPage, false);
      } else {
        postLoadFragment(1, -1, false);
      }
    } else if (origin == Constants.LAYOUT_NODATA) {
      setContentView(R.layout.fragment_nodata);
      setActualLayout(Constants.LAYOUT_NODATA);
    } else if (origin == Constants.LAYOUT_FETCHING) {
      setContentView(R.layout.fragment_fetching);
      setActualLayout(Constants.LAYOUT_FETCHING);
    } else {
      log.error("Unidentified error layout!");
      return;
    }
  }

  /**
   * Returns true only when updateData was called. A widget launch always fetches; an app launch
   * fetches when the files are missing or unreadable.
   */
  private boolean readOrFetchData() {
    log.debug("Forecast.readOrFetchData");
    boolean dataFetching = false;
    if (locationConfigured)
    {
      if (isLaunchedFromApp()) {
        try {
          if (!readDataFiles()) {
            log.debug("Forecast.readOrFetchData - data doesn't exist");
            dataFetching = true;
            updateData();
          }
        } catch (IOException e) {
          log.debug("readOrFetchData", e);
          log.error("readOrFetchData IOException -> updateData");
          dataFetching = true;
          updateData();
        }
      } else {
        log.debug("Forecast.readOrFetchData - widget");
        dataFetching = true;
        updateData();
      }
    }
    return dataFetching;
  }

  /**
   * Returns false when the observations file is missing. On success it prepares the data before
   * notifying listeners, so they see the trimmed and grouped lists. IOException from the readers
   * propagates to the caller.
   */
  final boolean readDataFiles() throws IOException {
    log.debug("Forecast.readDataFiles: reading latest observations");
    latestObservations = WeatherStorage.readLatestObservations(getFilesDir(), "latest_observations.txt");
    if (latestObservations == null) {
      log.error("latest observations file missing!");
      return false;
    }

    dailyForecasts = WeatherStorage.readDailyForecast(RallelixWeatherApplication.getContext().getFilesDir(), "daily_forecast.txt");
    hourlyForecasts = WeatherStorage.readHourlyForecast(RallelixWeatherApplication.getContext(), "hourly_forecast.txt");

    prepareData();
    applySavedLocation();
    notifyDataListeners();
    lastReadTime = System.currentTimeMillis();
    return true;
  }

  private void prepareData() {
    trimDailyForecasts();
    groupHourlyForecasts();
  }

  // Drops a first day that is already over and keeps at most 10 days
  private void trimDailyForecasts() {
    if ((dailyForecasts == null) || (latestObservations == null) || (dailyForecasts.isEmpty())) {
      return;
    }
    Date dfDate = ((DailyForecast) dailyForecasts.get(0)).getLocalTime();
    Date nowDate = latestObservations.getEndDate();
    // Example: the first entry is yesterday and the observation end date is today, so the entry is
    // removed; an entry for today stays.
    if ((dfDate != null) && (nowDate != null) && (!WeatherStorage.isSameDay(dfDate, nowDate)) && (dfDate.before(nowDate))) {
      dailyForecasts.remove(0);
    }
    if (dailyForecasts.size() > 10) {
      int excess = dailyForecasts.size() - 10;
      // Each removal shifts later entries down to index 10, so 13 entries lose 3 and indices 0–9
      // remain.
      for (int i = 0; i < excess; i++)
        dailyForecasts.remove(10);
    }
  }

  /**
   * For each day, scans all hourly forecasts and keeps those on the same local day in their
   * original order, so the per-day lists line up with dailyForecasts.
   */
  private void groupHourlyForecasts() {
    if (dailyForecasts == null) {
      return;
    }

    hourlyForecastsByDay.clear();
    HourlyForecast forecast;
    for (Iterator i = dailyForecasts.iterator(); i.hasNext(); ) {
      DailyForecast dailyForecast = (DailyForecast) i.next();
      ArrayList byDay = new ArrayList();
      for (Iterator jIter = hourlyForecasts.iterator(); jIter.hasNext(); ) {
        forecast = (HourlyForecast) jIter.next();
        if (WeatherStorage.isSameDay(forecast.getLocalTime(), dailyForecast.getLocalTime())) {
          byDay.add(forecast);
        }
      }
      hourlyForecastsByDay.add(byDay);
    }
    attachFirstDayHours();
  }

  // Appends a copy of the next day's first hour to the first day's list
  private void attachFirstDayHours() {
    // Needs at least two days, since the appended hour comes from day 1.
    if ((hourlyForecastsByDay == null) || (hourlyForecastsByDay.size() <= 1)) {
      return;
    }

    ArrayList nextDay = (ArrayList) hourlyForecastsByDay.get(1);
    if (nextDay.size() > 0) {
      // setCurrent(true) is applied to the object returned by copy, not to the element in the next
      // day's list.
      HourlyForecast last = HourlyForecast.copy((HourlyForecast) nextDay.get(0));
      last.setCurrent(true);
      ((ArrayList) hourlyForecastsByDay.get(0)).add(last);
    }
  }

  @Override
  protected void refresh() {
    // With no location the location setup runs first; locationFetched then starts the fetch.
    if (!locationConfigured) {
      createInitialLocation();
    } else {
      log.debug("refreshData location configured -> updateData");
      updateData();
    }
  }

  @Override
  protected void cancelFetch() {

  }

  @Override
  protected void locationFetched() {
    log.debug("locationFetched -> updateData");
    updateData();
  }

  @Override
  protected void onSettingsChanged() {
    PreferenceStore prefs = PreferenceStore.getInstance(this);
    String measure = (String) prefs.getPreference("measure");
    if (!measureSetting.equalsIgnoreCase(measure)) {
      log.error("Measure settings changed -> updateData");
      updateData();
    } else {
      String rain = (String) prefs.getPreference("rain");
      String cloud = (String) prefs.getPreference("cloud");
      if ((!cloudSetting.equalsIgnoreCase(cloud)) ||
          (!rainSetting.equalsIgnoreCase(rain))) {
        log.error("Animation settings changed -> updateAnimationData");
        Intent intent = new Intent(this, UpdateAnimationDataService.class);
        intent.putExtra("location", LocationPreferences.getActiveLocation());
        if (startService(intent) == null) {
          log.error("UpdateForecastDataService start failed!");
        }
      }
    }
  }

  @Override
  protected void reloadData() {
    if (locationConfigured)
      updateData();
  }

  /**
   * The progress dialog stays open until ForecastUpdateReceiver dismisses it, or it closes at once
   * if the service cannot be started.
   */
  private void updateData() {
    log.error("Forecast.updateData");
    showProgressDialog();
    Intent intent = new Intent(this, UpdateForecastDataService.class);
    intent.putExtra("location", LocationPreferences.getActiveLocation());
    if (startService(intent) == null) {
      log.error("UpdateForecastDataService start failed!");
      dismissProgressDialog();
    }
  }

  @Override
  public void setLocationConfigured(boolean config) {
    log.debug("setLocationConfigured: " + config);
    locationConfigured = config;
  }

  private void notifyDataListeners() {
    log.error("dispatchOnNewDataAvailable");
    for (Iterator i = dataListeners.iterator(); i.hasNext(); ) {
      ((DataListener) i.next()).onNewDataAvailable();
    }
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int pos, long id) {
    postLoadFragment(2, pos, true);
  }

  public LatestObservations getLatestObservations() {
    return latestObservations;
  }

  public ArrayList getDailyForecasts() {
    return dailyForecasts;
  }

  /**
   * Returns null for a negative or out-of-range index; e.g. index 3 with three grouped days gives
   * null.
   */
  public ArrayList getHourlyForecast(int index) {
    log.error("getHourlyForecast position:" + index);
    ArrayList forecast = null;
    if ((index > -1) && (hourlyForecastsByDay != null) && (hourlyForecastsByDay.size() > index)) {
      forecast = (ArrayList) hourlyForecastsByDay.get(index);
    }
    return forecast;
  }

  public void addDataListener(DataListener listener) {
    dataListeners.add(listener);
  }

  @Override
  public void onBackPressed() {
    // From the hourly view, Back returns to the daily list instead of leaving the activity.
    if (activeFragmentId == 2) {
      postLoadFragment(1, -1, true);
    } else
      super.onBackPressed();
  }

  @Override
  public void onPageChanged(int newPage) {
    log.error("onPageChanged to " + newPage);
    activeFragmentPage = newPage;
  }
}
