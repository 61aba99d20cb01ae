/*
 * Checks how the three kinds of weather record parse, how the measure preference picks units and
 * temperature text, and how ForecastActivity splits the data files it reads into ten days with
 * their hours. It also checks the first rows the two list adapters show, and that a set from
 * Sets.wrapEmpty keeps its element through Java serialization. Every record is a '#'-separated
 * line whose first field is a "start:end" pair of yyyyMMddHHmmss stamps. The tests share the app,
 * its preferences and its files through the AppTest helpers app(), prefs() and file().
 */
package com.rallelix.android.weathes.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.util.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForecastRulesTest extends AppTest {

    /**
     * Fourteen fields. The date pair comes first, then the place name, numbers, a symbol code and
     * two more stamps; the test below reads the third as temperature -3 and the seventh as dew
     * point -6.5.
     */
    private static final String OBSERVATION = "20241201100000:20241201120000#Helsinki#-3#4.5#200#1012#-6.5#81#20.0#70#310#d310#20241201120000#20241201130000";

    @Test
    public void observationRecordsNeedFourteenFieldsTwoDatesAndNumbers() {
        // A fifteenth field, if present, becomes the comment.
        LatestObservations o = LatestObservations.parse(OBSERVATION + "#Cloudy, light rain");
        assertEquals(-3, o.getTemperature());
        assertEquals(81, o.getHumidity());
        assertEquals(-6.5, o.getDewPoint(), 0);
        assertEquals(1012, o.getPressure());
        assertEquals("Cloudy, light rain", o.getComment());
        // With no fifteenth field the comment is the empty string, not null.
        assertEquals("", LatestObservations.parse(OBSERVATION).getComment());
        // An empty numeric field reads as 0 instead of making the record fail.
        assertEquals(0, LatestObservations.parse(OBSERVATION.replace("#-3#", "##")).getTemperature());
        // Dropping the last field leaves thirteen fields, which is one too few, so parse returns
        // null.
        assertNull(LatestObservations.parse(OBSERVATION.substring(0, OBSERVATION.lastIndexOf('#'))));
        // Without the "start:" half of the first field the record is rejected, even though all
        // fourteen fields remain.
        assertNull(LatestObservations.parse(OBSERVATION.replace("20241201100000:", "")));
        assertNull(LatestObservations.parse(OBSERVATION.replace("#81#", "#humid#")));
    }

    @Test
    public void hourlyAndDailyRecordsKeepMissingValuesApart() {
        // Both the fifth and sixth fields are empty, yet the results differ: rain probability
        // reads as -1, so "unknown" stays apart from a real zero, while wind direction reads as 0.
        HourlyForecast h = HourlyForecast.parse("20241201100000:20241201120000#-3#-6.2#0.40###5#80#d310");
        assertEquals(-1, h.getRainProbability(), 0);
        assertEquals(0, h.getWindDirection());
        assertEquals("", h.getSummary());
        assertEquals("Snow", HourlyForecast.parse("20241201100000:20241201120000#-3#-6#0#10#90#5#80#d312#Snow").getSummary());
        // Only seven values follow the date pair instead of eight, so the record is rejected.
        assertNull(HourlyForecast.parse("20241201100000:20241201120000#-3#-6#0#10#90#5#d310"));
        assertNull(HourlyForecast.parse("20241201100000:20241201120000#-3#x#0#10#90#5#80#d310"));

        // Eleven fields with no summary field, so the summary reads as "".
        DailyForecast d = DailyForecast.parse("20241201000000:20241201000000#-6#-1#4#180#1.25#40#d210#85#20241201091500#20241201151500");
        assertEquals(-1, d.getMaxTemperature());
        assertEquals("", d.getSummary());
        // Dropping the closing stamp leaves ten fields, so parse returns null.
        assertNull(DailyForecast.parse("20241201000000:20241201000000#-6#-1#4#180#1.25#40#d210#85#20241201091500"));
        assertNull(DailyForecast.parse("20241201000000#-6#-1#4#180#1.25#40#d210#85#20241201091500#20241201151500"));
        assertNull(DailyForecast.parse("20241201000000:20241201000000#-6#warm#4#180#1.25#40#d210#85#20241201091500#20241201151500"));
    }

    @Test
    public void unitsAndTemperatureColoursFollowTheMeasure() {
        // The four columns follow the order of R.array.preference_measure_values. Only the last
        // measure uses Fahrenheit, and it prints +5 without the plus sign.
        String[] wind = { "m/s", "km/h", "mph", "mph" };
        String[] pressure = { "hPa", "hPa", "hPa", "inHg" };
        String[] precipitation = { "mm", "mm", "in", "in" };
        String[] plusFive = { "+5°C", "+5°C", "+5°C", "5°F" };
        String[] measures = app().getResources().getStringArray(R.array.preference_measure_values);
        for (int i = 0; i < measures.length; i++) {
            prefs().setPreference("measure", measures[i]);
            assertEquals(wind[i], WeatherStorage.getWindUnit(app()));
            assertEquals(pressure[i], WeatherStorage.getPressureUnit(app()));
            assertEquals(precipitation[i], WeatherStorage.getPrecipUnit(app()));
            assertEquals(plusFive[i], WeatherStorage.formatSignedTemperature(app(), 5));
        }
        // getTemperatureColor takes no context and runs here under the last measure. -5 maps to
        // black, -1 to blue and 0 to red.
        assertEquals(app().getColor(R.color.temperature_black), WeatherStorage.getTemperatureColor(-5));
        // The measure is reset to metric so that the negative format below is checked in Celsius.
        prefs().setPreference("measure", "metric");
        assertEquals("-5°C", WeatherStorage.formatSignedTemperature(app(), -5));
        assertEquals(app().getColor(R.color.temperature_blue), WeatherStorage.getTemperatureColor(-1));
        assertEquals(app().getColor(R.color.temperature_red), WeatherStorage.getTemperatureColor(0));
    }

    /** yyyyMMddHHmmss of today's midnight plus the given days and hours, in the device's zone. */
    private static String at(int days, int hours) {
        Calendar c = Calendar.getInstance();
        // The calendar is lenient, so overflowing days and hours roll forward. For example, at(0,
        // 24) gives the same stamp as at(1, 0), and at(-1, 0) gives yesterday's midnight.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + days, hours, 0, 0);
        return new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime());
    }

    @Test
    public void aPastFirstDayIsDroppedTenDaysKeptAndTheNextDaysFirstHourClosesTheFirstDay() throws IOException {
        // Each written file starts with a header line ahead of its records.
        try (PrintWriter out = new PrintWriter(file("latest_observations.txt"))) {
            out.println("header");
            out.println(at(0, 12) + ":" + at(0, 12) + "#Helsinki#-3#4.5#200#1012#-6.5#81#20.0#70#310#d310#" + at(0, 12) + "#" + at(0, 13));
        }
        try (PrintWriter daily = new PrintWriter(file("daily_forecast.txt")); PrintWriter hourly = new PrintWriter(file("hourly_forecast.txt"))) {
            daily.println("header");
            hourly.println("header");
            // Twelve daily records run from yesterday (-1) to day 10. The min temperature of each
            // equals its day offset, so the first kept day shows which day leads.
            for (int day = -1; day < 11; day++) {
                daily.println(at(day, 0) + ":" + at(day, 0) + "#" + day + "#1#4#180#0#0#d000#80#" + at(day, 8) + "#" + at(day, 16));
            }
            // Hours 18, 21 and 24 of today. The 24 record falls at tomorrow's midnight.
            for (int hour = 18; hour < 25; hour += 3) {
                hourly.println(at(0, hour) + ":" + at(0, hour) + "#" + hour + "#0#0#0#0#0#0#d000");
            }
        }
        ForecastActivity activity = Robolectric.buildActivity(ForecastActivity.class).create().get();
        assertTrue(activity.readDataFiles());

        ArrayList days = activity.getDailyForecasts();
        // Yesterday is dropped and day 10 is trimmed, which leaves days 0 through 9.
        assertEquals(10, days.size());
        assertEquals(0, ((DailyForecast) days.get(0)).getMinTemperature());
        ArrayList<HourlyForecast> first = activity.getHourlyForecast(0);
        assertEquals(3, first.size());
        assertEquals(18, first.get(0).getTemperature());
        // The midnight record closes day 0 and is flagged current there. It formats as "24:00"
        // rather than "00:00".
        assertTrue(first.get(2).isCurrent());
        assertEquals("24:00", first.get(2).formatTime());
        // The same midnight record opens day 1, where it is not flagged current.
        assertEquals(1, activity.getHourlyForecast(1).size());
        assertFalse(((HourlyForecast) activity.getHourlyForecast(1).get(0)).isCurrent());
        // Ten days are kept, so index 10 is out of range and returns null.
        assertNull(activity.getHourlyForecast(10));
    }

    @Test
    public void theListsShowTheObservationsRowFirstAndFollowTheirAdapters() {
        ListView list = new ListView(app());
        ForecastAdapter days = new ForecastAdapter();
        // With null observations and an empty day list, position 0 still inflates the observations
        // row.
        days.setData(null, new ArrayList());
        assertNotNull(days.getView(0, null, list).findViewById(R.id.homescreen_current_temp));

        HourlyForecastAdapter hours = new HourlyForecastAdapter();
        // The adapter is attached before its items are set. notifyDataSetChanged then makes the
        // ListView pick up the new count.
        list.setAdapter(hours);
        ArrayList<HourlyForecast> day = new ArrayList<HourlyForecast>();
        day.add(HourlyForecast.parse("20241201100000:20241201120000#-3#-6#0#10#90#5#80#d312#Snow"));
        hours.setItems(day);
        hours.notifyDataSetChanged();
        assertEquals(1, list.getCount());
    }

    @Test
    public void aListenerSetIsUsableAfterSerialization() throws Exception {
        // The set is built over a raw HashMap. Its contents must still be readable after an
        // ObjectOutputStream/ObjectInputStream round trip.
        Set<String> set = Sets.wrapEmpty(new HashMap());
        set.add("listener");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(set);
        Set copy = (Set) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(copy.contains("listener"));
    }
}
