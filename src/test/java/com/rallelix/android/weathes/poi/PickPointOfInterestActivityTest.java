/*
 * Opens PickPointOfInterestActivity on a map of the saved place. Setup first saves Helsinki and
 * lets ForecastActivity fetch its data, so the overlay has an observation symbol to show. The map
 * is drawn once before the tests use its projection or the overlay's tap-zone fields. tap() sends
 * a down/up pair at one point. The tests check the nearest-place lookup from a tap, the zoom taps
 * in the bottom zone, and a lookup that fails.
 */
package com.rallelix.android.weathes.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.Host;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.forecast.ForecastActivity;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.service.GetNearestRallelixLocationService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PickPointOfInterestActivityTest extends AppTest {

    private PickPointOfInterestActivity activity;
    private MapView map;
    private PoiOverlay overlay;

    @Before
    public void mapOfTheSavedPlace() {
        WeatherStorage.setLocation(app(), HELSINKI);
        // Fetching Helsinki's weather first writes latest_observations.txt, which the overlay item
        // reads its symbol from.
        Robolectric.buildActivity(ForecastActivity.class).setup();
        Host.settle();
        activity = Robolectric.buildActivity(PickPointOfInterestActivity.class).setup().get();
        map = (MapView) activity.findViewById(R.id.mapview);
        overlay = (PoiOverlay) map.getOverlays().get(0);
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp, making an instant tap at a single point.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private Point shown(PoiItem item) {
        return map.getProjection().toPixels(item.getPoint(), null);
    }

    @Test
    public void aTapFindsTheNearestPlaceShowsItsWeatherAndSavesIt() throws Exception {
        assertEquals(1, overlay.size());
        PoiItem helsinki = (PoiItem) overlay.items.get(0);
        assertEquals("Helsinki", helsinki.getTitle());
        assertEquals(WeatherStorage.readLatestObservations(app().getFilesDir(), "latest_observations.txt").getSymbol(), helsinki.getSymbolCode());
        // The saved place is drawn at the exact centre of the map.
        assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), shown(helsinki));

        // 150 px left of centre, the nearest place found is Espoo.
        tap(map.getWidth() / 2 - 150, map.getHeight() / 2);
        Host.settle();

        assertEquals("Espoo", LocationPreferences.getActiveName());
        assertEquals(60.2055, LocationPreferences.getActiveLatitude(), 1e-3);
        assertEquals(24.6559, LocationPreferences.getActiveLongitude(), 1e-3);
        // The overlay still holds a single item, now Espoo, with its symbol from the ".poi"
        // observation file. The map recentres on it.
        assertEquals(1, overlay.size());
        PoiItem espoo = (PoiItem) overlay.items.get(0);
        assertEquals("Espoo", espoo.getTitle());
        assertEquals(WeatherStorage.readLatestObservations(app().getFilesDir(), "latest_observations.txt.poi").getSymbol(), espoo.getSymbolCode());
        assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), shown(espoo));
        // Saving the new place removes the old place's hourly and daily files.
        assertFalse(file("hourly_forecast.txt").exists() || file("daily_forecast.txt").exists());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapsInTheBottomZoneZoomInOnTheRightAndOutOnTheLeft() {
        GeoPoint corner = map.getProjection().fromPixels(0, 0);
        // The vertical middle of the zoom strip between tapTop and tapBottom.
        int zoneY = (overlay.tapTop + overlay.tapBottom) / 2;
        tap(overlay.tapRight - 2, zoneY);
        // Just inside the right edge zooms in one level: the corner's latitude offset from
        // Helsinki halves, within 2 microdegrees.
        assertEquals(corner.getLatitudeE6() - HELSINKI_E6, 2 * (map.getProjection().fromPixels(0, 0).getLatitudeE6() - HELSINKI_E6), 2);
        // Two taps just inside the left edge zoom out twice, leaving the offset twice the starting
        // one.
        tap(overlay.tapLeft + 2, zoneY);
        tap(overlay.tapLeft + 2, zoneY);
        assertEquals(2 * (corner.getLatitudeE6() - HELSINKI_E6), map.getProjection().fromPixels(0, 0).getLatitudeE6() - HELSINKI_E6, 2);
        // Zoom taps start no lookup and leave the saved place alone.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals("Helsinki", LocationPreferences.getActiveName());

        // Two pixels past the zone's right edge counts as a map tap and starts the nearest-place
        // lookup.
        tap(overlay.tapRight + 2, zoneY);
        assertEquals(GetNearestRallelixLocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Helsinki's latitude in microdegrees, the same scale as GeoPoint.getLatitudeE6().
     */
    private static final int HELSINKI_E6 = 60169900;

    @Test
    public void aFailedLookupLeavesTheMapAndTheSavedPlace() {
        // At zoom 5, a point 150 px above centre finds no place. The saved place, the overlay item
        // and the forecast files all stay as they were.
        map.getController().setZoom(5);
        tap(map.getWidth() / 2, map.getHeight() / 2 - 150);
        Host.settle();
        assertEquals("Helsinki", LocationPreferences.getActiveName());
        assertEquals("Helsinki", ((PoiItem) overlay.items.get(0)).getTitle());
        assertTrue(file("hourly_forecast.txt").exists());
    }
}
