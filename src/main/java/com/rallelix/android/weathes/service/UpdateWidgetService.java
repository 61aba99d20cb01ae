/*
 * Refreshes the app's home-screen widgets from an intent by collecting the IDs of both widget
 * kinds (1x1 and 4x1). When asked, it first downloads fresh data for each widget into a "w"+id
 * folder under the files directory, then rebuilds every widget's RemoteViews from those files and
 * pushes them through AppWidgetManager. Downloads run on ForecastFetchThread instances that are
 * started and then joined, so the files are written, or left as they were, before the views are
 * built. Each widget's location comes from LocationPreferences; 1x1 widgets fetch only latest
 * observations, while 4x1 widgets also fetch the daily forecast they display. A widget whose data
 * can't be read falls back to an initial layout.
 */
package com.rallelix.android.weathes.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;

import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.IntentFactory;
import com.rallelix.android.weathes.WidgetKeys;
import com.rallelix.android.weathes.WeatherResources;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.forecast.ForecastActivity;
import com.rallelix.android.weathes.forecast.DailyForecast;
import com.rallelix.android.weathes.forecast.LatestObservations;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.preference.PreferenceStore;
import com.rallelix.android.weathes.widget.WeatherWidget;
import com.rallelix.android.weathes.widget.WeatherWidget1x1;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateWidgetService extends IntentService {

    private static TagLogger logger = FileLogger.getLogger(UpdateWidgetService.class.getSimpleName());

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public UpdateWidgetService() {
        super(UpdateWidgetService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // no binding required
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("UpdateWidgetService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug("UpdateWidgetService.onDestroy");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the blocking joins in the
     * download methods don't stall the UI.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        logger.debug("---------------------UpdateWidgetService.onHandleIntent");
        final long start = System.currentTimeMillis();

        // Extras are only logged by key here; the only extra actually read is needNetUpdateKey.
        Bundle extra = intent.getExtras();
        if (extra != null) {
            for (String key : extra.keySet()) {
                logger.debug("key: "+key);
            }
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(this);

        // IDs are looked up per provider class, so each array holds only widgets of that size; an
        // empty array simply skips its loops.
        final int[] widget1x1IDs = manager.getAppWidgetIds(new ComponentName(getPackageName(),
                WeatherWidget1x1.class.getName()));
        final int[] widget4x1IDs = manager.getAppWidgetIds(new ComponentName(getPackageName(),
                WeatherWidget.class.getName()));

        logger.debug("Widget 1x1 IDs:");
        for (int widgetID : widget1x1IDs) {
            logger.debug(""+widgetID);
        }
        logger.debug("Widget 4x1 IDs:");
        for (int widgetID : widget4x1IDs) {
            logger.debug(""+widgetID);
        }


        // A missing extra counts as false, and then views are rebuilt only from files already on
        // disk.
        final boolean needNetUpdate = intent.getBooleanExtra(WidgetKeys.needNetUpdateKey, false);
        logger.debug("needNetUpdate: "+needNetUpdate);

        if (needNetUpdate) {
            final boolean needUpdateSucceeded = updateNetData(widget1x1IDs, widget4x1IDs);
            logger.debug("needUpdateSucceeded: "+needUpdateSucceeded);
        }

        // Runs after the download so it reads the files just written; it also runs when downloads
        // failed, and then shows whatever data was stored earlier.
        final boolean uiUpdateSucceeded = updateWidgetViews(widget1x1IDs, widget4x1IDs);
        logger.debug("uiUpdateSucceeded: "+uiUpdateSucceeded);

        logger.debug("------ widget update: "+(System.currentTimeMillis() - start)+" ms");
    }


    /*
     * Updating / downloading data
     */

    private void createWidgetFolder(final int widgetID) {
        // This is the same "w"+id folder the download and read paths use; an existing folder is
        // kept, and a failed mkdir is only logged, so the download still proceeds.
        final File folder = new File(getFilesDir(), "w" + widgetID);
        if (!folder.exists() && !folder.mkdir()) {
            logger.error("Couldn't create folder: "+folder.getAbsolutePath());
        }
    }

    /**
     * Every widget is attempted even after a failure, and the result is false if any single
     * download reported failure. 1x1 widgets fetch only latest observations, while 4x1 widgets
     * take the compat path, which also fetches the daily forecast.
     */
    private boolean updateNetData(final int[] widget1x1IDs, final int[] widget4x1IDs) {
        boolean result = true;
        if (widget1x1IDs != null) {
            for (final int widgetID : widget1x1IDs) {
                createWidgetFolder(widgetID);
                if (!downloadWidgetData(widgetID)) {
                    result = false;
                }
            }
        }

        if (widget4x1IDs != null) {
            for (final int widgetID : widget4x1IDs) {
                createWidgetFolder(widgetID);
                if (!downloadWidgetDataCompat(widgetID)) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Fetches latest observations for one 1x1 widget and blocks until the thread finishes. It
     * returns false when no location is stored, the URI is malformed or the join is interrupted,
     * but not when the HTTP request itself fails, because the fetch thread only logs that.
     */
    private boolean downloadWidgetData(int widgetID) {
        final DefaultHttpClient httpClient = WeatherStorage.createHttpClient();
        final long id = LocationPreferences.getId(widgetID);
        final double lat = LocationPreferences.getLatitude(widgetID);
        final double lon = LocationPreferences.getLongitude(widgetID);

        logger.debug("UpdateWidgetService widgetID:"+widgetID+" longitude:"+lon+" latitude:"+lat);

        boolean result = true;

        // A stored id wins, with -1 meaning none; otherwise both coordinates must be above
        // -1000.0, the value this code treats as unset.
        if (id > -1 || (lon > -1000.0 && lat > -1000.0)) {

            final String androidId = WeatherStorage.getAndroidId(this);
            final Locale locale = getResources().getConfiguration().locale;

            // Example: id -1, lon 24.9 and lat 60.2 give "lon=24.9&lat=60.2", while id 42 gives
            // "l=42" and the coordinates are ignored; Uri.encode escapes any reserved characters
            // in the number text.
            final String location = id > -1 ? "l="+id :
                    "lon=" + Uri.encode(Double.toString(lon)) + "&lat=" + Uri.encode(Double.toString(lat));

            final String latestUrl = "http://data.example/gp/data-tz-combined.php?type=3&" +
                    location +
                    "&lang=" + locale.getLanguage() +
                    "&" + WeatherStorage.getMeasureParam(this) +
                    "&aid=" + androidId;
            // On a malformed URI, latestURI stays null and result becomes false, but the thread
            // below is still started.
            URI latestURI = null;
            try {
                latestURI = new URI(latestUrl);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                result = false;
            }

            // The leading slash still resolves under the files directory, because java.io.File
            // joins the child path onto the parent, so this names the same w<id> folder the
            // readers use.
            final String folderName = "/w" + widgetID;

            final Thread latestThread =
                new ForecastFetchThread(getApplicationContext(), httpClient, latestURI, folderName, "latest_observations.txt");
            latestThread.start();
            try {
                // Joining right after start makes this single download effectively synchronous.
                latestThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = false;
            }
        } else {
            // no location stored for this widget
            result = false;
        }

        return result;
    }

    /**
     * Works like downloadWidgetData but for 4x1 widgets: it also fetches the daily forecast, with
     * two threads running at once and sharing one HTTP client and one query string.
     */
    private boolean downloadWidgetDataCompat(int widgetID) {
        final DefaultHttpClient httpClient = WeatherStorage.createHttpClient();
        final long id = LocationPreferences.getId(widgetID);
        final double lat = LocationPreferences.getLatitude(widgetID);
        final double lon = LocationPreferences.getLongitude(widgetID);

        logger.debug("UpdateWidgetService widgetID:"+widgetID+" longitude:"+lon+" latitude:"+lat);

        // Both coordinates equal to -1000.0 mark no stored coordinates. The check below still uses
        // the id, lat and lon read above, so the newly stored active location is first picked up
        // on a later run.
        if (lon == -1000.0 && lat == -1000.0) {
            // no coordinates stored for this widget: store the active location for it
            LocationPreferences.setLocation(widgetID, LocationPreferences.getActiveLocation());
            logger.debug("UpdateWidgetService(COMPAT) widgetID:"+widgetID+" longitude:"+lon+" latitude:"+lat);
        }

        boolean result = true;

        if (id > -1 || (lon > -1000.0 && lat > -1000.0)) {

            final String androidId = WeatherStorage.getAndroidId(this);
            final Locale locale = getResources().getConfiguration().locale;

            final String location = id > -1 ? "l="+id :
                                    "lon=" + Uri.encode(Double.toString(lon)) + "&lat=" + Uri.encode(Double.toString(lat));

            // Built once so both requests carry the same location, language, unit and aid
            // parameters; the type=3 reply is saved as latest_observations.txt and the type=2
            // reply as daily_forecast.txt.
            final String requestParams = location +
                    "&lang=" + locale.getLanguage() +
                    "&" + WeatherStorage.getMeasureParam(this) +
                    "&aid=" + androidId;

            final String latestUrl =  "http://data.example/gp/data-tz-combined.php?type=3&" + requestParams;
            URI latestURI = null;
            try {
                latestURI = new URI(latestUrl);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                result = false;
            }

            final String folderName = "/w" + widgetID;

            final Thread latestThread = new ForecastFetchThread(getApplicationContext(),
                                                                httpClient,
                                                                latestURI,
                                                                folderName,
                                                                "latest_observations.txt");
            // Started before the daily URI is built, so the two downloads overlap.
            latestThread.start();

            final String dailyUrl = "http://data.example/gp/data-tz-combined.php?type=2&" + requestParams;
            URI dailyURI = null;
            try {
                dailyURI = new URI(dailyUrl);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                result = false;
            }

            final Thread dailyThread = new ForecastFetchThread(getApplicationContext(),
                                                               httpClient,
                                                               dailyURI,
                                                               folderName,
                                                               "daily_forecast.txt");
            dailyThread.start();

            // If the first join is interrupted, the second join is skipped and the method returns
            // while the daily thread may still be writing.
            try {
                latestThread.join();
                dailyThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = false;
            }
        } else {
            // no location stored for this widget
            result = false;
        }

        return result;
    }



    /*
     * Updating widget
     */

    private boolean updateWidgetViews(int[] widget1x1IDs, int[] widget4x1IDs) {
        boolean result = true;
        if (widget1x1IDs != null) {
            for (final int widgetID : widget1x1IDs) {
                if (!updateWidget1x1(widgetID)) {
                    result = false;
                }
            }
        }
        if (widget4x1IDs != null) {
            for (final int widgetID : widget4x1IDs) {
                if (!updateWidget4x1(widgetID)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Builds the view from stored files; a null view (no data yet) or an IOException swaps in the
     * initial 1x1 layout, which buildInitialView(1) always creates, so a view is always pushed.
     */
    private boolean updateWidget1x1(int widgetID) {
        RemoteViews updateViews = null;

        try {
            updateViews = buildWidget1x1View(this, widgetID);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        if (updateViews == null) {
            updateViews = buildInitialView(1);
        }

        if (updateViews != null) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            logger.debug("1x1 - manager.updateAppWidget");
            manager.updateAppWidget(widgetID, updateViews);

            // The timestamp is stored whenever a view is pushed, including the fallback initial
            // layout, so it marks the last redraw rather than the last fresh data.
            PreferenceStore store = PreferenceStore.getInstance(RallelixWeatherApplication.getInstance());
            store.setPreference("last_successful_widget_update", System.currentTimeMillis());
        } else {
            logger.error("updateViews is null!");
        }

        return true;
    }

    /**
     * Same flow as updateWidget1x1, with the initial 4x1 layout as the fallback.
     */
    private boolean updateWidget4x1(int widgetID) {
        boolean result = true;

        RemoteViews updateViews = null;

        try {
            updateViews = buildWidget4x1View(this, widgetID);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        if (updateViews == null) {
            updateViews = buildInitialView(2);
        }

        if (updateViews != null) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            logger.debug("4x1 - manager.updateAppWidget");
            manager.updateAppWidget(widgetID, updateViews);

            PreferenceStore store = PreferenceStore.getInstance(RallelixWeatherApplication.getInstance());
            store.setPreference("last_successful_widget_update", System.currentTimeMillis());
        } else {
            logger.error("updateViews is null!");
        }

        return result;
    }

    private RemoteViews buildWidget1x1View(Context context, final int widgetID) throws IOException {
        logger.debug("getWidget1x1View");

        RemoteViews updateViews = null;

        final String locationName = LocationPreferences.getName(widgetID);

        updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);

        final Intent clickIntent = IntentFactory.newForecastIntent(context);
        clickIntent.putExtra(WidgetKeys.widgetIdKey, widgetID);
        // Using widgetID as the request code keeps one PendingIntent per widget; with a shared
        // code, FLAG_UPDATE_CURRENT would overwrite the widgetIdKey extra, and every widget would
        // open the forecast of the last one updated.
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, widgetID, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_layout, clickPendingIntent);

        LatestObservations latest = null;
        try {
            latest = WeatherStorage.readLatestObservations(new File(context.getFilesDir(), "w" + widgetID),
                                                           "latest_observations.txt");
            // A null read means no data yet; returning null makes the caller show the initial
            // layout instead.
            if (latest == null) {
                return null;
            }
        } catch (IOException e) {
            logger.error("WeatherWidget: could not read latest observations forecast file");
            return null;
        }


        final int symbolResId = WeatherResources.getWeatherIcon(latest.getSymbol());
        // A negative result from getWeatherIcon means no icon for that symbol, so the layout's
        // existing image is left unchanged.
        if (symbolResId >= 0) {
            updateViews.setImageViewResource(R.id.widget_symbol, symbolResId);
        }


        // Names longer than 12 characters become their first 9 characters plus "...", 12
        // characters in all; a 14-character name therefore shows 9 letters and then the dots.
        updateViews.setTextViewText(R.id.widget_station,
                                    (locationName.length() > 12) ?
                                    locationName.substring(0, 9) + "..." :
                                    locationName);

        updateViews.setTextViewText(R.id.widget_currenttemp,
                                    WeatherStorage.formatSignedTemperature(context, latest.getTemperature()));
        // The text colour is derived from the same temperature value as the text.
        updateViews.setTextColor(R.id.widget_currenttemp,
                                 WeatherStorage.getTemperatureColor(latest.getTemperature()));

        return updateViews;
    }

    private RemoteViews buildWidget4x1View(Context context, final int widgetID) throws IOException {
        logger.debug("getWidget4x1View");

        RemoteViews updateViews = null;

        String locationName = LocationPreferences.getName(widgetID);

        updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);

        final Intent clickIntent = IntentFactory.newForecastIntent(context);
        clickIntent.putExtra(WidgetKeys.widgetIdKey, widgetID);
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, widgetID, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_layout, clickPendingIntent);

        final File folder = new File(context.getFilesDir(), "w" + widgetID);

        LatestObservations latest = null;
        try {
            latest = WeatherStorage.readLatestObservations(folder,
                                                                     "latest_observations.txt");
            if (latest == null) {
                return null;
            }
        } catch (IOException e) {
            logger.error("WeatherWidget: could not read latest observations forecast file");
            return null;
        }

        final int symbolResId = WeatherResources.getWeatherIcon(latest.getSymbol());
        if (symbolResId >= 0) {
            updateViews.setImageViewResource(R.id.widget_symbol, symbolResId);
        }

        // The wider layout allows more: a name over 17 characters shows its first 17 plus "...",
        // so a 20-character name keeps its length but has its last 3 characters replaced by dots.
        updateViews.setTextViewText(R.id.widget_station,
                (locationName.length() > 17) ?
                        locationName.substring(0, 17) + "..." :
                        locationName);

        updateViews.setTextViewText(R.id.widget_currenttemp,
                WeatherStorage.formatSignedTemperature(context, latest.getTemperature()));
        updateViews.setTextColor(R.id.widget_currenttemp,
                WeatherStorage.getTemperatureColor(latest.getTemperature()));

        // Daily data is optional: if its file is missing (null) or unreadable, the view keeps the
        // current observations and the day slots keep the layout's defaults.
        try {
            ArrayList<DailyForecast> daily =
                    WeatherStorage.readDailyForecast(folder,
                                                     "daily_forecast.txt");
            if (daily != null) {
                final int dayCount = 2; // today and tomorrow
                // At most two days are shown, and a list with one entry fills only the today slot.
                for (int offset = 0; offset < dayCount && offset < daily.size(); ++offset) {
                    final DailyForecast forecast = daily.get(offset);
                    logger.debug("daily forecast (day offset "+offset+"): "+forecast);
                    if (forecast != null) {
                        final int[] ids = dayViewIds(offset); // 0=symbol, 1=temp, 2=day
                        if (ids != null) {
                            final int daySymbolResId = WeatherResources.getWeatherIcon(forecast.getSymbol());
                            if (daySymbolResId >= 0 && ids.length > 0) {
                                updateViews.setImageViewResource(ids[0], daySymbolResId);
                            }


                            // Shows the maximum in bold without a unit, then "/", then the minimum
                            // formatted with its unit; for example, max 5 and min -2 show a bold
                            // 5, a slash and -2 with the unit.
                            Spanned tempText =
                                    Html.fromHtml("<b>"+WeatherStorage.intToString(forecast.getMaxTemperature())+"</b>"+
                                                  "/"+WeatherStorage.formatTemperatureWithUnit(context, forecast.getMinTemperature()));
                            if (ids.length > 1) updateViews.setTextViewText(ids[1], tempText);

                            // The day label comes from a short day-name resource chosen by the
                            // forecast's local day, upper-cased for the widget.
                            String day = (context.getString(WeatherResources.getWidgetShortDayResId(forecast.getLocalTime().getDay()))).toUpperCase();
                            if (ids.length > 2) updateViews.setTextViewText(ids[2], day);
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.error("WeatherWidget: could not read daily forecast file");
        }

        return updateViews;
    }

    /**
     * Build initial screen to be shown by home screen widget.
     *
     * @param widgetType Widget type: 1 for 1x1, 2 for 4x1.
     * @return Initialized remote view with click listener.
     */
    private RemoteViews buildInitialView(int widgetType) {
        logger.debug("getInitialScreen called");

        // Unknown types leave view null, which the callers treat as nothing to push.
        RemoteViews view = null;
        switch (widgetType) {
        case 1:
            view = new RemoteViews(getPackageName(), R.layout.widget_init_1x1);
            break;

        case 2:
            view = new RemoteViews(getPackageName(), R.layout.widget_init_4x1);
            break;

        default:
            break;
        }

        if (view != null) {
            // This intent has no widget extra and uses request code 0, so every widget showing the
            // initial layout shares one PendingIntent that just opens the forecast screen.
            final Intent intent = new Intent(this, ForecastActivity.class);
            view.setOnClickPendingIntent(R.id.widget_init_layout,
                                         PendingIntent.getActivity(this, 0, intent,
                                         PendingIntent.FLAG_UPDATE_CURRENT));

        } else {
            logger.error("Not supported widget type: "+widgetType);
        }

        return view;
    }

    // first 2 forecast days for a widget: first is today, second is tomorrow
    // return view IDs where the daily data should be put
    private int[] dayViewIds(final int dayOffset) {
        // Offsets other than 0 and 1 give null, which the caller checks for before use; its length
        // checks guard the same three slots.
        int[] result = new int[3]; // 0=symbol, 1=temp, 2=day
        switch (dayOffset) {
        case 0:
            result[0] = R.id.widget_day0_symbol;
            result[1] = R.id.widget_day0_temp;
            result[2] = R.id.widget_day0_day;
            break;
        case 1:
            result[0] = R.id.widget_day1_symbol;
            result[1] = R.id.widget_day1_temp;
            result[2] = R.id.widget_day1_day;
            break;
        default:
            result = null;
            break;
        }
        return result;
    }
}
