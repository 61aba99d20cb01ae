/*
 * Exercises the settings screen and the preference store under Robolectric, using the app fixtures
 * from AppTest. The first test goes from the forecast screen's settings menu into the preference
 * activity and changes the units and the refresh interval. It then checks that the summaries, the
 * stored values, the repeating alarm and the forecast's units all follow. The second test checks
 * how a key's default types the stored value, how prefixed per-widget keys are read through
 * LocationPreferences, and that values outlive the singleton. The third test resets the file and
 * the singleton for each simulated SIM country to see which unit system is picked first.
 */
package com.rallelix.android.weathes.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.Host;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.forecast.ForecastActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class RallelixAppPreferenceActivityTest extends AppTest {

    @Test
    public void choicesAreStoredWithTheirTitlesAndTheForecastRefetchesInTheNewUnits() {
        WeatherStorage.setLocation(app(), HELSINKI);
        ForecastActivity forecast = Robolectric.buildActivity(ForecastActivity.class).setup().get();
        // Lets pending background work finish, so the forecast is loaded before its settings menu
        // is clicked.
        Host.settle();
        shadowOf(forecast).clickMenuItem(R.id.menu_item_settings);
        // The settings activity is built from the very intent the forecast started for result, so
        // the same intent can be handed back later through receiveResult.
        Intent opened = shadowOf(forecast).getNextStartedActivityForResult().intent;
        RallelixAppPreferenceActivity settings = Robolectric.buildActivity(RallelixAppPreferenceActivity.class, opened).setup().get();

        assertEquals("Settings", text(settings, R.id.actionbar_title));
        // Four rows are expected in the preference list, so adding or removing a preference
        // changes this count.
        assertEquals(4, ((ListView) settings.findViewById(android.R.id.list)).getCount());
        ListPreference measure = (ListPreference) settings.findPreference("measure");
        ListPreference interval = (ListPreference) settings.findPreference("widget_refresh_interval");
        // Summaries show the entry title of the stored value, not the raw value: the defaults give
        // metric units and the value 60, which is shown as 1 hour.
        assertEquals("Metric (°C, m/s, mm)", measure.getSummary());
        assertEquals("1 hour", interval.getSummary());
        assertEquals("Animation", settings.findPreference("cloud").getSummary());

        measure.setValue("us");
        assertEquals("US (°F, mph, in)", measure.getSummary());
        // The raw value lands in the Rallelix_prefs file under the preference's key, the same file
        // the other tests clear and seed directly.
        assertEquals("us", app().getSharedPreferences("Rallelix_prefs", Context.MODE_PRIVATE).getString("measure", null));
        interval.setValue("180");
        assertEquals("3 hours", interval.getSummary());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The interval value counts minutes: 180 becomes 180 × 60 × 1000 = 10,800,000 ms as the
        // repeat interval of the rescheduled alarm.
        assertEquals(180 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Even a RESULT_CANCELED return makes the forecast refetch, and the settle lets that
        // finish before the °F and mph endings are checked.
        shadowOf(forecast).receiveResult(opened, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertTrue(text(forecast, R.id.homescreen_current_temp).endsWith("°F"));
        assertTrue(text(forecast, R.id.homescreen_current_windspeed).endsWith(" mph"));
    }

    @Test
    public void storedValuesAreTypedByTheirDefaultsAndKeysCanBePrefixed() {
        // A key's default fixes the type that getPreference returns: Boolean for tc_accepted, Long
        // for last_alarm_tick and String for the list preferences, while a key with no default
        // gives null.
        PreferenceStore store = prefs();
        assertEquals(Boolean.FALSE, store.getPreference("tc_accepted"));
        assertEquals(0L, store.getPreference("last_alarm_tick"));
        assertEquals("60", store.getPreference("widget_refresh_interval"));
        assertEquals("animation", store.getPreference("rain"));
        assertNull(store.getPreference("no_such_key"));
        // keyExists sees only stored entries, so a key answered from its default still counts as
        // absent.
        assertFalse(store.keyExists("tc_accepted"));

        store.setPreference("7_location", "Tartu");
        store.setPreference("7_latitude", 58.38f);
        store.setPreference("7_longitude", 26.73f);
        assertEquals("Tartu", store.getPrefixedPreference("7_", "location"));
        // getPrefixedPreference joins the prefix and the key, and with nothing stored under
        // 8_location it falls back to the default, Unknown.
        assertEquals("Unknown", store.getPrefixedPreference("8_", "location"));
        assertEquals("Tartu", LocationPreferences.getName(7));
        // Writing only the name leaves the id unset, which reads back as -1, while getName reads
        // the 7_location entry written above.
        assertEquals(-1, LocationPreferences.getId(7));

        LocationPreferences.setLocation(8, TALLINN);
        LocationPreferences.setActiveLocation(HELSINKI);
        assertEquals("Tallinn", LocationPreferences.getName(8));
        assertEquals("EE", LocationPreferences.getAddress(8));
        assertEquals(3001, LocationPreferences.getId(8));
        assertEquals("Helsinki", LocationPreferences.getActiveName());
        // Widget 9 has no stored location, so its latitude comes back as the -1000 default.
        assertEquals(-1000, LocationPreferences.getLatitude(9), 0);
        // Setting the active location after widget 8 was written leaves an 8_active_location entry
        // in the store.
        assertTrue(store.keyExists("8_active_location"));

        store.setPreference("rain", "off");
        // Dropping the static instance makes prefs() build a new store, so this shows that the off
        // value was written to the file and not only held in memory.
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        assertEquals("off", prefs().getPreference("rain"));
    }

    /**
     * Starts from an empty file and no singleton so that the measure default is worked out afresh.
     * It then marks the shadow SIM as absent for null, or as ready with the given country, and
     * returns what the new store picks.
     */
    private static String unitsForSim(String country) {
        app().getSharedPreferences("Rallelix_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(country == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimCountryIso(country);
        return (String) prefs().getPreference("measure");
    }

    @Test
    public void unitsAreFirstTakenFromTheSimCountryOrElseTheLocalizedDefault() {
        // Reports the telephony feature as present, the setting under which every SIM country
        // below is checked.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertEquals("us", unitsForSim("us"));
        assertEquals("imperial", unitsForSim("gb"));
        assertEquals("metrickmh", unitsForSim("de"));
        assertEquals("metric", unitsForSim("fi"));
        // With no SIM the localized default applies, which is metric here.
        assertEquals("metric", unitsForSim(null));
        // A stored measure wins over the SIM: the value written straight into the file is returned
        // once the singleton is rebuilt.
        app().getSharedPreferences("Rallelix_prefs", Context.MODE_PRIVATE).edit().putString("measure", "imperial").commit();
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        assertEquals("imperial", prefs().getPreference("measure"));
    }
}
