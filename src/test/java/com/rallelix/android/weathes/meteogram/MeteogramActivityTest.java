/*
 * Checks MeteogramActivity end to end. It shows a "fetching" placeholder, then builds the chart
 * rows from the fetched hourly forecast once Host.settle() has run, and asks for new data after a
 * settings change. A fetch for an unknown place ends in the network-error path. The scale tests
 * build MeteogramScale from made-up hours and pin the axis, rain step and scale factor it derives,
 * including the flat and empty cases.
 */
package com.rallelix.android.weathes.meteogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.Host;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.forecast.HourlyForecast;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.service.UpdateForecastDataService;
import com.rallelix.android.weathes.view.MeteogramRulerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MeteogramActivityTest extends AppTest {

    @Test
    public void theChartIsDrawnFromTheFetchedForecastThreeHoursApartAndUnitsRefetch() throws IOException {
        WeatherStorage.setLocation(app(), HELSINKI);
        MeteogramActivity meteogram = Robolectric.buildActivity(MeteogramActivity.class).setup().get();
        // Until the fetch settles, the content view is a single TextView holding the fetching
        // text.
        assertEquals(app().getString(R.string.fetching), ((TextView) content(meteogram)).getText());
        Host.settle();

        // Root child 0 holds the header rows: a date line, hour labels and symbols. Child 1 is the
        // chart view and child 2 the wind row.
        ViewGroup root = (ViewGroup) meteogram.findViewById(R.id.layout_root);
        ViewGroup rows = (ViewGroup) root.getChildAt(0);
        ViewGroup times = (ViewGroup) rows.getChildAt(1);
        ViewGroup symbols = (ViewGroup) rows.getChildAt(2);
        ViewGroup wind = (ViewGroup) root.getChildAt(2);
        ArrayList<HourlyForecast> hours = WeatherStorage.readHourlyForecast(app(), "hourly_forecast.txt");
        long shown = 0;
        int count = 0;
        // Recomputes the expected columns. An hour is kept only when it is at least three hours
        // after the last kept one, and shown starts at 0, so the first hour always counts. For
        // hourly records at 0, 1, 2, 3, 4 … the kept hours are 0, 3, 6 ….
        for (HourlyForecast hour : hours) {
            if (hour.getLocalTime().getTime() - shown >= 3 * 3600 * 1000L) {
                shown = hour.getLocalTime().getTime();
                count++;
            }
        }
        // The bounds prove the data had more than ten columns' worth and that thinning really
        // dropped some hours.
        assertTrue(count > 10 && count < hours.size());
        assertEquals(count, times.getChildCount());
        assertEquals(count, symbols.getChildCount());
        assertEquals(count, wind.getChildCount());
        // The second label matching the fourth record shows the records start one hour apart.
        assertEquals(hour(hours.get(0)), ((TextView) times.getChildAt(0)).getText());
        assertEquals(hour(hours.get(3)), ((TextView) times.getChildAt(1)).getText());
        // The date line reads as weekday, month and day, e.g. "Sun Dec 1".
        assertTrue(((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString().matches("[A-Z][a-z]{2} [A-Z][a-z]{2} \\d+"));
        assertTrue(root.getChildAt(1) instanceof a.a.b_2);
        for (int ruler : new int[] { R.id.temperature_ruler, R.id.precipitation_ruler }) {
            View view = meteogram.findViewById(ruler);
            // Both rulers must be laid out with a real width, and drawing each into a bitmap must
            // not throw.
            assertTrue(view.getWidth() > 0);
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        }

        shadowOf(meteogram).clickMenuItem(R.id.menu_item_settings);
        prefs().setPreference("measure", "metrickmh");
        // Settings are returned with RESULT_CANCELED, yet the changed measure still starts
        // UpdateForecastDataService for a refetch.
        shadowOf(meteogram).receiveResult(shadowOf(meteogram).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(UpdateForecastDataService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    private static String hour(HourlyForecast forecast) {
        return new SimpleDateFormat("HH:mm").format(forecast.getLocalTime());
    }

    @Test
    public void aFailedFetchShowsTheNetworkErrorAndNoData() {
        // The server has no place with id 9999, so the fetch fails. The activity shows a
        // network-error toast and the no-data text.
        WeatherStorage.setLocation(app(), new LocationParcelable(9999, "Nowhere", "FI", 60, 25, 9));
        MeteogramActivity meteogram = Robolectric.buildActivity(MeteogramActivity.class).setup().get();
        Host.settle();
        assertEquals(app().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.no_data), ((TextView) content(meteogram)).getText());
    }

    private static MeteogramScale scale(int[] temperatures, double[] rain) {
        ArrayList<HourlyForecast> hours = new ArrayList<HourlyForecast>();
        for (int i = 0; i < temperatures.length; i++) {
            // The hours carry no dates; only temperature and rain are set, which is all the scale
            // reads.
            hours.add(new HourlyForecast(null, null, temperatures[i], 0, rain[i], 0, 0, 0, 0, "d000", ""));
        }
        return new MeteogramScale(app(), hours);
    }

    @Test
    public void theScaleFitsRainIntoTheTemperatureAxis() {
        // For -3..5 °C with up to 7 mm, the rain step becomes 8 and the axis minimum 10. The scale
        // factor is 15 divided by the step, here 15/8.
        MeteogramScale cold = scale(new int[] { -3, 5 }, new double[] { 0.5, 7 });
        assertEquals(-3, cold.getMinTemp());
        assertEquals(5, cold.getMaxTemp());
        assertEquals(10, cold.getAxisMin());
        assertEquals(8, cold.getPrecipStep(), 0);
        assertEquals(15 / 8.0, cold.getScaleFactor(), 1e-9);
        assertEquals(20, scale(new int[] { -10 }, new double[] { 0 }).getAxisMin());

        MeteogramScale warm = scale(new int[] { 27, 35 }, new double[] { 0, 70 });
        // For 27..35 °C with up to 70 mm, the axis minimum drops to -20 and the factor is 15/128,
        // so the step is 128.
        assertEquals(-20, warm.getAxisMin());
        assertEquals(15 / 128.0, warm.getScaleFactor(), 1e-9);

        prefs().setPreference("measure", "us");
        // The "us" measure counts rain in inches. A 0.3 peak gives a step of 0.4 and a factor of
        // 15/0.4.
        MeteogramScale inches = scale(new int[] { 27, 35 }, new double[] { 0.3, 0 });
        assertEquals(0.4, inches.getPrecipStep(), 0);
        assertEquals(15 / 0.4, inches.getScaleFactor(), 1e-9);

        MeteogramRulerView flat = new MeteogramRulerView(app());
        // Equal temperatures and no rain give a zero range, and drawing the ruler must still
        // succeed.
        flat.setMeteogram(scale(new int[] { 10, 10 }, new double[] { 0, 0 }), 0);
        flat.layout(0, 0, 40, 200);
        flat.draw(new Canvas(Bitmap.createBitmap(40, 200, Bitmap.Config.ARGB_8888)));

        MeteogramScale empty = scale(new int[0], new double[0]);
        // With no hours, the starting extremes stay: a max of -1000 and a min of 1000.
        assertEquals(-1000, empty.getMaxTemp());
        assertEquals(1000, empty.getMinTemp());
    }
}
