/*
 * Checks ForecastActivity from launch to display: locating the device on first start, fetching and
 * storing forecast files, the day list and hourly tabs, and reuse of stored data until it is
 * stale. It also covers opening from a widget, and the toasts and single-text screens for no
 * location provider and for a place whose fetch fails. Expected texts are built from the files the
 * app stored, read back through WeatherStorage, so they hold whatever the server returns. Started
 * services run only when a case calls Host.settle, so a check right after launch finds the request
 * still queued.
 */
package com.rallelix.android.weathes.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.Host;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherResources;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.WidgetKeys;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.service.UpdateForecastDataService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ForecastActivityTest extends AppTest {

    /**
     * setup takes the activity through create, start and resume, so any fetch it starts is already
     * queued on return.
     */
    private static ForecastActivity launch(Intent intent) {
        return Robolectric.buildActivity(ForecastActivity.class, intent).setup().get();
    }

    private static LatestObservations observations() throws IOException {
        return WeatherStorage.readLatestObservations(app().getFilesDir(), "latest_observations.txt");
    }

    @Test
    public void firstStartLocatesTheNearestPlaceFetchesItsWeatherAndListsTheDays() throws IOException {
        // A launcher start with no saved place makes the screen look for a location fix, which the
        // toast reports.
        ForecastActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(app().getString(R.string.tryingtofetchloc), ShadowToast.getTextOfLatestToast());

        // The fix lies near Helsinki, so Helsinki is the place found and written first in
        // location_history.txt.
        Host.giveFix(60.17, 24.94);
        Host.settle();

        assertEquals("Helsinki", activity.getSupportActionBar().getTitle());
        assertEquals("Helsinki", WeatherStorage.readLocationHistory(app(), "location_history.txt", 5).get(0).getName());
        assertTrue(file("hourly_forecast.txt").exists() && file("daily_forecast.txt").exists());
        // The latest dialog is no longer showing once the data has arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ListView list = (ListView) activity.findViewById(R.id.forecast_summary_list);
        // One current-conditions row, ten daily rows and one last-update row make 12, so index 11
        // is the last.
        assertEquals(1 + 10 + 1, list.getCount());
        LatestObservations now = observations();
        View row = list.getChildAt(0);
        TextView temperature = (TextView) row.findViewById(R.id.homescreen_current_temp);
        assertEquals(WeatherStorage.formatSignedTemperature(app(), now.getTemperature()), temperature.getText().toString());
        assertEquals(WeatherStorage.getTemperatureColor(now.getTemperature()), temperature.getCurrentTextColor());
        assertEquals(now.getComment(), text(row, R.id.homescreen_summary));
        assertEquals(now.getWindSpeed() + " m/s", text(row, R.id.homescreen_current_windspeed));
        assertEquals(WeatherResources.getWindIcon(now.getWindDirection()),
                shadowOf(((android.widget.ImageView) row.findViewById(R.id.homescreen_current_winddir)).getDrawable()).getCreatedFromResId());

        // The first two days read Today and Tomorrow; later days use the short weekday name of
        // their stored local time.
        assertEquals("Today", text(list.getChildAt(1), R.id.dailyforecastrow_day));
        assertEquals("Tomorrow", text(list.getChildAt(2), R.id.dailyforecastrow_day));
        DailyForecast third = WeatherStorage.readDailyForecast(app().getFilesDir(), "daily_forecast.txt").get(2);
        assertEquals(app().getString(WeatherResources.getShortDayResId(third.getLocalTime().getDay())),
                text(list.getChildAt(3), R.id.dailyforecastrow_day));
        assertTrue(text(list.getChildAt(1), R.id.dailyforecastrow_winds).endsWith(" m/s"));
        // The last row is built through the adapter, since getChildAt holds only the rows laid out
        // on screen.
        View lastRow = list.getAdapter().getView(11, null, list);
        assertTrue(text(lastRow, R.id.latestupdate_time).startsWith("Last update: "));
    }

    @Test
    public void aTappedDayOpensItsHourlyTabAndBackReturnsToTheDays() throws IOException {
        WeatherStorage.setLocation(app(), HELSINKI);
        ForecastActivity activity = launch(null);
        Host.settle();
        ListView list = (ListView) activity.findViewById(R.id.forecast_summary_list);

        // Tapping row 2, Tomorrow, opens the hourly pager on page 2, so page indexes match the day
        // rows.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Host.idle();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment hourly = fragments.findFragmentById(R.id.layout_content);
        // Detaching and attaching the fragment rebuilds its views; the pager must still come back
        // on page 2.
        fragments.beginTransaction().detach(hourly).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(hourly).commit();
        Host.idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        ListView tomorrow = (ListView) shownPage(pager).findViewById(R.id.forecast_summary_list);
        assertEquals("00:00", text(tomorrow.getChildAt(0), R.id.hourlyforecastrow_time));
        assertTrue(text(tomorrow.getChildAt(0), R.id.hourlyforecastrow_feels_like).startsWith("Feels like: "));
        assertTrue(text(tomorrow.getChildAt(0), R.id.hourlyforecastrow_rainp).matches("Rain probability: \\d+%"));

        // Page 0 holds the latest observations, compared with the stored file.
        pager.setCurrentItem(0);
        Host.idle();
        LatestObservations now = observations();
        assertEquals(now.getHumidity() + "%", text(activity, R.id.latest_text_value_humidity));
        assertEquals(now.getPressure() + " hPa", text(activity, R.id.latest_text_value_air_pressure));
        // The dew point is cast to int before formatting, which truncates toward zero, for example
        // 1.7 to 1 and -1.7 to -1.
        assertEquals(WeatherStorage.formatSignedTemperature(app(), (int) now.getDewPoint()), text(activity, R.id.latest_text_value_dewpoint));
        assertEquals(now.getWindSpeed() + " m/s", text(activity, R.id.latest_current_windspeed));

        // Back from the hourly view brings the day list back instead of leaving the screen.
        activity.onBackPressed();
        Host.idle();
        assertNull(activity.findViewById(R.id.pager));
        assertNotNull(activity.findViewById(R.id.forecast_summary_list));
    }

    /**
     * The page in view is the one whose left edge equals the pager's scroll offset, since pages
     * are laid side by side.
     */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void storedDataIsReadWithoutFetchingUntilItIsStaleOrRefreshed() {
        WeatherStorage.setLocation(app(), HELSINKI);
        launch(null);
        Host.settle();

        ForecastActivity second = launch(null);
        // Fresh stored data lets a second launch show the list without queuing a fetch, while
        // refresh queues one anyway.
        assertNull(shadowOf(app()).getNextStartedService());
        assertNotNull(second.findViewById(R.id.forecast_summary_list));

        shadowOf(second).clickMenuItem(R.id.menu_item_refresh);
        assertEquals(UpdateForecastDataService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Observations 91 minutes old are stale, so the next launch queues a fetch.
        file("latest_observations.txt").setLastModified(System.currentTimeMillis() - 91 * 60 * 1000);
        launch(null);
        assertEquals(UpdateForecastDataService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedRequestsGiveTheirConnectionsBackToTheSharedClient() throws URISyntaxException {
        // 25 failed requests on new clients and nine service runs for a failing place come first;
        // the normal fetch after them must still store latest_observations.txt.
        for (int i = 0; i < 25; i++) {
            try {
                WeatherStorage.fetchStream(WeatherStorage.createHttpClient(), "http://pw.weatherdata.example/gp/none.php");
                fail();
            } catch (IOException expected) {
            }
        }
        LocationParcelable nowhere = new LocationParcelable(9999, "Nowhere", "FI", 60, 25, 9);
        for (int i = 0; i < 9; i++) {
            Host.runService(new Intent(app(), UpdateForecastDataService.class).putExtra("location", nowhere));
        }
        WeatherStorage.setLocation(app(), HELSINKI);
        launch(null);
        Host.settle();
        assertTrue(file("latest_observations.txt").exists());
    }

    @Test
    public void openedFromAWidgetItShowsThatWidgetsPlace() throws IOException {
        WeatherStorage.setLocation(app(), HELSINKI);
        // Widget 5 is given Tallinn while the saved place is Helsinki; the widget id in the intent
        // makes the screen use Tallinn.
        LocationPreferences.setLocation(5, TALLINN);
        ForecastActivity activity = launch(new Intent().putExtra(WidgetKeys.widgetIdKey, 5));
        Host.settle();
        assertEquals("Tallinn", activity.getSupportActionBar().getTitle());
        // The second line of the stored observations, split on '#', holds the place name as its
        // second field.
        assertEquals("Tallinn", Files.readAllLines(file("latest_observations.txt").toPath()).get(1).split("#")[1]);
    }

    @Test
    public void withoutALocationProviderItSaysSoAndShowsTheNoConfigurationScreen() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled the screen cannot locate, so it shows the nolocprovider
        // toast and the no_configuration text as its only content.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        ForecastActivity activity = launch(null);
        assertEquals(app().getString(R.string.nolocprovider), ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.no_configuration), ((TextView) content(activity)).getText());
    }

    @Test
    public void aPlaceTheServerDoesNotKnowGivesTheNetworkErrorAndTheNoDataScreen() {
        // For id 9999 the fetch fails, giving the network_error toast, no stored observations and
        // the no_data text.
        WeatherStorage.setLocation(app(), new LocationParcelable(9999, "Nowhere", "FI", 60, 25, 9));
        ForecastActivity activity = launch(null);
        Host.settle();
        assertEquals(app().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertFalse(file("latest_observations.txt").exists());
        assertEquals(app().getString(R.string.no_data), ((TextView) content(activity)).getText());
    }
}
