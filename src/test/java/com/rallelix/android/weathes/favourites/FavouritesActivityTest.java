/*
 * Checks the favourites screen: adding a passed place or the current one, fetching data only for
 * favourites whose stored data is stale, and each row's texts, colour and icon. It also covers the
 * long-press menu that deletes or moves rows, picking a favourite, and Up navigation. Favourites
 * are read back from favourites.txt, and each place's data from a file named after it in
 * favourites_data. Each open builds a new activity, stores it in the field and passes the place to
 * add under add_location, or null for none.
 */
package com.rallelix.android.weathes.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.Host;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherResources;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.animation.RainAnimationActivity;
import com.rallelix.android.weathes.forecast.LatestObservations;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.location.SavedLocation;
import com.rallelix.android.weathes.preference.LocationPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers the shadow below for Activity so navigateUpTo has a visible effect here.
 */
@Config(shadows = FavouritesActivityTest.UpNavigation.class)
public class FavouritesActivityTest extends AppTest {

    /** Android's part of Up: the parent screen comes forward and this one finishes. */
    @Implements(Activity.class)
    public static class UpNavigation extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        /**
         * Starts the Up intent and then finishes, returning true, so the test can read the started
         * activity and see the screen finishing.
         */
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            realActivity.startActivity(upIntent);
            realActivity.finish();
            return true;
        }
    }

    private FavouritesActivity activity;

    /**
     * Keeps the newest screen in the field, so list() and the checks always read the screen just
     * opened.
     */
    private FavouritesActivity open(LocationParcelable add) {
        activity = Robolectric.buildActivity(FavouritesActivity.class, new Intent().putExtra("add_location", add)).setup().get();
        return activity;
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.favourites_lv);
    }

    private static ArrayList<String> saved() {
        ArrayList<String> names = new ArrayList<String>();
        // 100 caps the entries read, more than any case stores; names come back in file order,
        // with the newest addition first as the cases below show.
        for (SavedLocation l : WeatherStorage.readLocationHistory(app(), "favourites.txt", 100)) {
            names.add(l.getName());
        }
        return names;
    }

    private void contextMenu(int row, int item) {
        // Long-pressing a row opens its menu as an AlertDialog, and item is the entry's index
        // there, such as 0 to delete and 1 to move.
        list().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        // Idling lets the chosen action reach the list and the file before the next check.
        Host.idle();
    }

    @Test
    public void aPassedPlaceIsAddedFetchedAndShownAndAPickedFavouriteBecomesTheSavedPlace() throws IOException {
        WeatherStorage.setLocation(app(), HELSINKI);
        open(TALLINN);
        Host.settle();
        assertEquals("[Tallinn]", saved().toString());
        // Reads the same file the row was built from, so temperature, colour, comment and icon are
        // compared with what was stored.
        LatestObservations tallinn = WeatherStorage.readLatestObservations(new File(app().getFilesDir(), "favourites_data"), "Tallinn.txt");
        View row = list().getChildAt(0);
        assertEquals("Tallinn", text(row, R.id.favourites_station));
        TextView temperature = (TextView) row.findViewById(R.id.favourites_temperature);
        assertEquals(WeatherStorage.formatSignedTemperature(app(), tallinn.getTemperature()), temperature.getText().toString());
        assertEquals(WeatherStorage.getTemperatureColor(tallinn.getTemperature()), temperature.getCurrentTextColor());
        assertEquals(tallinn.getComment(), text(row, R.id.favourites_summary));
        assertEquals(WeatherResources.getWeatherIcon(tallinn.getSymbol()),
                shadowOf(((android.widget.ImageView) row.findViewById(R.id.favourites_symbol)).getDrawable()).getCreatedFromResId());

        assertEquals("Helsinki", text(activity, R.id.favourites_add_current_tv));
        // Adding the current place, Helsinki, hides the add row and shows the instruction toast;
        // settling then fetches its data into favourites_data.
        activity.findViewById(R.id.favourites_add_current_bt).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.favourites_add_current_row).getVisibility());
        assertEquals(app().getString(R.string.favouritesinstr), ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertEquals("[Helsinki, Tallinn]", saved().toString());
        assertTrue(new File(app().getFilesDir(), "favourites_data/Helsinki.txt").exists());

        WeatherStorage.setLocation(app(), new LocationParcelable(1003, "Tampere", "FI", 61.5, 23.8, 2));
        ShadowToast.reset();
        // Adding Tampere, the new current place, shows no toast this time and hides the add row;
        // Tampere goes to the top of the list.
        open(null).findViewById(R.id.favourites_add_current_bt).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(View.GONE, activity.findViewById(R.id.favourites_add_current_row).getVisibility());

        // An empty daily_forecast.txt lets the check below see that picking a favourite removes
        // the stored forecast of the old place.
        assertTrue(file("daily_forecast.txt").createNewFile());
        // Row 2 is Tallinn after Tampere and Helsinki above it; picking it makes Tallinn the
        // active place and sets result code 101.
        list().performItemClick(list().getChildAt(2), 2, 2);
        assertEquals("Tallinn", LocationPreferences.getActiveName());
        assertFalse(file("daily_forecast.txt").exists());
        assertEquals(101, shadowOf(activity).getResultCode());
    }

    @Test
    public void onlyStaleFavouritesAreFetchedTogether() {
        WeatherStorage.setLocation(app(), HELSINKI);
        open(TALLINN);
        Host.settle();
        // Tallinn was fetched by the settle above and Helsinki has no data yet, so one started
        // service carries only Helsinki.
        open(HELSINKI);
        Intent update = shadowOf(app()).getNextStartedService();
        ArrayList<LocationParcelable> sent = update.getParcelableArrayListExtra("location_update_data");
        assertEquals(1, sent.size());
        assertEquals("Helsinki", sent.get(0).getName());

        // 61 minutes makes Tallinn's data stale, so the next open sends both places in one service
        // start.
        new File(app().getFilesDir(), "favourites_data/Tallinn.txt").setLastModified(System.currentTimeMillis() - 61 * 60 * 1000);
        open(null);
        sent = shadowOf(app()).getNextStartedService().getParcelableArrayListExtra("location_update_data");
        assertEquals(2, sent.size());
    }

    @Test
    public void theContextMenuDeletesAndMovesRowsWithinTheList() throws IOException {
        WeatherStorage.setLocation(app(), HELSINKI);
        // Each open adds its place at the top, giving Helsinki, Tallinn, Tampere; no service runs,
        // so Tallinn's data file is made by hand to see that deleting the row removes it.
        for (LocationParcelable place : new LocationParcelable[] {
                new LocationParcelable(1003, "Tampere", "FI", 61.5, 23.8, 2), TALLINN, HELSINKI }) {
            open(place);
        }
        assertTrue(new File(app().getFilesDir(), "favourites_data").isDirectory());
        assertTrue(new File(app().getFilesDir(), "favourites_data/Tallinn.txt").createNewFile());
        assertEquals("[Helsinki, Tallinn, Tampere]", saved().toString());

        list().getChildAt(0).performLongClick();
        // The top row's menu has two entries, and the bottom row's second entry is Move up.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        list().getChildAt(2).performLongClick();
        assertEquals("Move up", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(1).toString());

        // Row 0 entry 1 moves Helsinki down, row 2 entry 1 moves Tampere up, and row 0 entry 0
        // deletes Tallinn along with its data file.
        contextMenu(0, 1);
        assertEquals("[Tallinn, Helsinki, Tampere]", saved().toString());
        contextMenu(2, 1);
        assertEquals("[Tallinn, Tampere, Helsinki]", saved().toString());
        contextMenu(0, 0);
        assertEquals("[Tampere, Helsinki]", saved().toString());
        assertFalse(new File(app().getFilesDir(), "favourites_data/Tallinn.txt").exists());
        assertEquals(2, list().getCount());
    }

    @Test
    public void upGoesBackToTheScreenThatOpenedFavourites() {
        WeatherStorage.setLocation(app(), HELSINKI);
        Intent fromRain = new Intent().putExtra("SourceNavMenu", 1);
        // SourceNavMenu 1 is Rain's spinner position, so Up starts RainAnimationActivity through
        // the shadow's navigateUpTo.
        activity = Robolectric.buildActivity(FavouritesActivity.class, fromRain).setup().get();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(RainAnimationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlaceWithoutCoordinatesIsNotAddedAndNoFavouritesShowNoRows() {
        WeatherStorage.setLocation(app(), HELSINKI);
        // Id -1 with coordinates of -1000 is not added; with no favourites the list is empty and
        // the add-current row stays visible.
        open(new LocationParcelable(-1, "Nowhere", null, -1000, -1000, 0));
        assertEquals("[]", saved().toString());
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favourites_add_current_row).getVisibility());
    }
}
