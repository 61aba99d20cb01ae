/*
 * Drives SelectLocationActivity under Robolectric with six places saved as history. The tests
 * check which rows show, what typing searches for, what a pick saves and deletes, and the result
 * code of each way out. Setup runs AsyncTask work inline on the calling thread. type() then
 * advances the main looper by one second, so posted or delayed UI work has run before any
 * assertion. Every test starts a fresh activity from the same saved history.
 */
package com.rallelix.android.weathes.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.favourites.FavouritesActivity;
import com.rallelix.android.weathes.poi.PickPointOfInterestActivity;
import com.rallelix.android.weathes.preference.LocationPreferences;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SelectLocationActivityTest extends AppTest {

    /**
     * Saved in this order, the list shows only the last five, newest first: Helsinki, Tampere,
     * Espoo, Gothenburg, Tartu. Oulu drops out.
     */
    private static final String[] VISITED = { "Oulu", "Tartu", "Gothenburg", "Espoo", "Tampere", "Helsinki" };

    private SelectLocationActivity activity;

    @Before
    public void visitedPlaces() {
        // AsyncTasks run synchronously, so their results are in place as soon as the triggering
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : VISITED) {
            // Every place shares id 1, the country and the coordinates; only the name differs.
            WeatherStorage.setLocation(app(), new LocationParcelable(1, name, "FI", 60, 25, 1));
        }
        activity = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.selectlocation_lv);
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.selectlocation_et)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void pick(int position) {
        // The position doubles as the row id.
        list().performItemClick(list().getChildAt(position), position, position);
    }

    @Test
    public void searchResultsReplaceTheHistoryByRankAndAPickIsSavedFirstInTheHistory() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectlocation_history_tv).getVisibility());
        assertEquals(5, list().getCount());
        assertEquals("Helsinki", text(list().getChildAt(0), R.id.locationhistoryrow_item));

        // Two characters start a search, and the results replace the history rows.
        type("ta");
        assertEquals(View.GONE, activity.findViewById(R.id.selectlocation_history_tv).getVisibility());
        assertEquals(3, list().getCount());
        // Results are ranked across countries: the Estonian match comes before the Finnish ones.
        assertEquals("Tallinn", text(list().getChildAt(0), R.id.selectlocationrow_location));
        assertEquals("Estonia", text(list().getChildAt(0), R.id.selectlocationrow_country));
        assertEquals("Finland", text(list().getChildAt(1), R.id.selectlocationrow_country));

        pick(0);
        // A pick finishes the activity with result code 101 and makes id 3001 the active place.
        assertEquals(101, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(3001, LocationPreferences.getActiveId());
        ArrayList<SavedLocation> history = WeatherStorage.readLocationHistory(app(), "location_history.txt", 10);
        // The history still holds five even though the read allows ten, so the cap is applied when
        // writing. Tallinn goes in first and Tartu, the oldest, falls out.
        assertEquals(5, history.size());
        assertEquals("Tallinn", history.get(0).getName());
        assertEquals("Helsinki", history.get(1).getName());
    }

    @Test
    public void aPickedHistoryPlaceIsSavedAndItsOldWeatherFilesDeleted() throws IOException {
        // An observation file left from the old place must be gone after the pick.
        assertTrue(file("latest_observations.txt").createNewFile());
        // Row 2 is Espoo. Picking it moves Espoo to the front without a duplicate, giving the
        // order checked below.
        pick(2);
        assertEquals("Espoo", LocationPreferences.getActiveName());
        ArrayList<String> history = new ArrayList<String>();
        for (SavedLocation place : WeatherStorage.readLocationHistory(app(), "location_history.txt", 10)) {
            history.add(place.getName());
        }
        assertEquals("[Espoo, Helsinki, Tampere, Gothenburg, Tartu]", history.toString());
        assertFalse(file("latest_observations.txt").exists());
        assertEquals(101, shadowOf(activity).getResultCode());
    }

    @Test
    public void theStarAddsTheRowToFavouritesAndTheOtherWaysOutReturnTheirCodes() {
        // The star on row 1 (Tampere) starts FavouritesActivity for a result and passes the row as
        // the "add_location" extra.
        list().getChildAt(1).findViewById(R.id.locationhistoryrow_favourite).performClick();
        IntentForResult favourites = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FavouritesActivity.class.getName(), favourites.intent.getComponent().getClassName());
        assertEquals("Tampere", ((LocationParcelable) favourites.intent.getParcelableExtra("add_location")).getName());
        // Even a cancelled (0) result from favourites ends the activity with 101.
        shadowOf(activity).receiveResult(favourites.intent, 0, null);
        assertEquals(101, shadowOf(activity).getResultCode());

        // A new activity is built because the previous one already has its result set.
        activity = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_pick_poi);
        IntentForResult map = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PickPointOfInterestActivity.class.getName(), map.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(map.intent, 0, null);
        assertEquals(101, shadowOf(activity).getResultCode());

        activity = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        // "My location" finishes at once with 102 and starts no other screen.
        shadowOf(activity).clickMenuItem(R.id.menu_item_mylocation);
        assertEquals(102, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oneCharacterDoesNotSearchAndNoMatchLeavesAnEmptyList() {
        // One character does not search, so the five history rows and the history label stay.
        type("t");
        assertEquals(5, list().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectlocation_history_tv).getVisibility());

        // A search with no matches empties the list instead of bringing the history back.
        type("zz");
        assertEquals(0, list().getCount());
        assertNull(list().getChildAt(0));
    }
}
