/*
 * Checks the home screen widgets end to end under Robolectric: widgets are registered with the
 * shadow widget manager, given a place through LocationPreferences, and driven by broadcasts,
 * alarms and direct onReceive calls. Fetched data lands in a per-widget folder named w plus the id
 * under the files directory, and the tests read it back to compare with what the remote views
 * show. The widget and alarm shadows are fields, so all of a test's steps act on the same
 * managers. Cases cover a forced network update, a widget without data, how alarm, system and UI
 * updates differ, the life of the repeating alarm, and a missing network.
 */
package com.rallelix.android.weathes.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.Host;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherResources;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.WidgetKeys;
import com.rallelix.android.weathes.forecast.DailyForecast;
import com.rallelix.android.weathes.forecast.ForecastActivity;
import com.rallelix.android.weathes.forecast.LatestObservations;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.preference.LocationPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WeatherWidgetTest extends AppTest {

    /**
     * Action broadcast to ask for a network update regardless of the refresh interval.
     */
    private static final String FORCED = "com.rallelix.weather.android.widget.NET_UPDATE_FORCED";
    /**
     * A place with a long name, used to check how the station label is cut for each widget size.
     */
    private static final LocationParcelable LANDVETTER = new LocationParcelable(2002, "Gothenburg Landvetter", "SE", 57.7, 12.0, 2);

    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

    private int place(Class<? extends AbstractWeatherWidget> type, LocationParcelable location) {
        // WeatherWidget gets the 4x1 initial layout and every other type gets the 1x1 one, and the
        // place is stored under the new id so that updates know what to fetch.
        int id = widgets.createWidget(type, type == WeatherWidget.class ? R.layout.widget_init_4x1 : R.layout.widget_init_1x1);
        LocationPreferences.setLocation(id, location);
        return id;
    }

    private static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        // Idling after the send runs the receivers, so callers can check services and alarms
        // straight away.
        Host.idle();
    }

    private static LatestObservations observations(int widget) throws IOException {
        return WeatherStorage.readLatestObservations(new File(app().getFilesDir(), "w" + widget), "latest_observations.txt");
    }

    @Test
    public void aForcedUpdateFetchesEachWidgetsPlaceAndShowsItsWeather() throws IOException {
        WeatherStorage.setLocation(app(), HELSINKI);
        int wide = place(WeatherWidget.class, LANDVETTER);
        int small = place(WeatherWidget1x1.class, LANDVETTER);
        // One call starts the update for all widgets, and settling lets the fetch and the view
        // updates finish.
        WeatherStorage.notifyWidgetNetForced(app());
        Host.settle();

        View view = widgets.getViewFor(wide);
        LatestObservations now = observations(wide);
        // The wide label keeps 17 characters (Gothenburg, a space, Landve) plus an ellipsis, while
        // the small label keeps 9 (Gothenbur).
        assertEquals("Gothenburg Landve...", text(view, R.id.widget_station));
        TextView temperature = (TextView) view.findViewById(R.id.widget_currenttemp);
        // The expected text and colour come from the same WeatherStorage helpers, so the check
        // follows their formatting rules instead of fixed strings.
        assertEquals(WeatherStorage.formatSignedTemperature(app(), now.getTemperature()), temperature.getText().toString());
        assertEquals(WeatherStorage.getTemperatureColor(now.getTemperature()), temperature.getCurrentTextColor());
        assertEquals(WeatherResources.getWeatherIcon(now.getSymbol()),
                shadowOf(((ImageView) view.findViewById(R.id.widget_symbol)).getDrawable()).getCreatedFromResId());
        ArrayList<DailyForecast> days = WeatherStorage.readDailyForecast(new File(app().getFilesDir(), "w" + wide), "daily_forecast.txt");
        // Entry 1 of the daily forecast feeds the day1 slots: max and min joined by a slash with
        // °C, and the short day name in capitals.
        DailyForecast tomorrow = days.get(1);
        assertEquals(tomorrow.getMaxTemperature() + "/" + tomorrow.getMinTemperature() + "°C", text(view, R.id.widget_day1_temp));
        assertEquals(app().getString(WeatherResources.getWidgetShortDayResId(tomorrow.getLocalTime().getDay())).toUpperCase(),
                text(view, R.id.widget_day1_day));
        assertNotNull(((ImageView) view.findViewById(R.id.widget_day0_symbol)).getDrawable());

        assertEquals("Gothenbur...", text(widgets.getViewFor(small), R.id.widget_station));
        // Both widgets share a place, so their separate folders hold the same current temperature.
        assertEquals(now.getTemperature(), observations(small).getTemperature());

        // A tap on a widget that has data opens the forecast with that widget's id as an extra.
        widgets.getViewFor(small).findViewById(R.id.widget_layout).performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForecastActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(small, opened.getIntExtra(WidgetKeys.widgetIdKey, 0));
    }

    @Test
    public void aWidgetWithoutDataShowsItsInitialLayoutWhichOpensTheForecast() {
        // A place with no fetched data leaves the widget on its initial layout, which has no
        // station view.
        int small = place(WeatherWidget1x1.class, new LocationParcelable(9999, "Nowhere", "FI", 60, 25, 9));
        broadcast(FORCED);
        Host.settle();
        View view = widgets.getViewFor(small);
        assertNull(view.findViewById(R.id.widget_station));
        view.findViewById(R.id.widget_init_layout).performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForecastActivity.class.getName(), opened.getComponent().getClassName());
        // The initial layout opens the forecast without any widget id.
        assertFalse(opened.hasExtra(WidgetKeys.widgetIdKey));
    }

    @Test
    public void alarmAndSystemUpdatesWaitForTheIntervalAndUiUpdatesDoNotFetch() {
        int small = place(WeatherWidget1x1.class, TALLINN);
        broadcast(FORCED);
        Host.settle();

        // Right after the forced fetch, neither a fired alarm nor a system update starts the
        // update service, and the alarm stays enabled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.idle();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(Boolean.TRUE, prefs().getPreference("alarm_enabled"));

        // Moving the last tick back 61 minutes puts it past the default 60-minute interval, so the
        // next system update asks the service for a network update.
        prefs().setPreference("last_alarm_tick", System.currentTimeMillis() - 61 * 60 * 1000L);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra(WidgetKeys.needNetUpdateKey, false));

        // Deleting the observations file and sending a UI update shows that this path redraws from
        // storage without fetching: the file stays missing and the widget falls back to its
        // initial layout.
        assertTrue(new File(app().getFilesDir(), "w" + small + "/latest_observations.txt").delete());
        broadcast("com.rallelix.weather.android.widget.UI_UPDATE");
        Host.settle();
        assertFalse(new File(app().getFilesDir(), "w" + small + "/latest_observations.txt").exists());
        assertNotNull(widgets.getViewFor(small).findViewById(R.id.widget_init_layout));
    }

    @Test
    public void theAlarmRunsFromTheFirstWidgetToTheLastAndASystemUpdateRestoresIt() {
        // The 30-minute interval is set before the first widget is placed, and the alarm then
        // repeats every 30 × 60 × 1000 = 1,800,000 ms.
        prefs().setPreference("widget_refresh_interval", "30");
        place(WeatherWidget.class, TALLINN);
        assertEquals(30 * 60 * 1000L, alarms.getNextScheduledAlarm().getIntervalMs());

        // The disabled event cancels every alarm and records alarm_enabled as FALSE.
        new WeatherWidget().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(Boolean.FALSE, prefs().getPreference("alarm_enabled"));

        // A system update brings the single alarm back without starting a fetch.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNull(shadowOf(app()).getNextStartedService());

        place(WeatherWidget1x1.class, TALLINN);
        // After placing another widget, a disabled event from the 1x1 type still leaves exactly
        // one alarm scheduled.
        new WeatherWidget1x1().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void withoutANetworkNetworkUpdatesDoNothing() {
        place(WeatherWidget.class, TALLINN);
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the forced broadcast starts no service.
        shadowOf(network).setActiveNetworkInfo(null);
        broadcast(FORCED);
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
