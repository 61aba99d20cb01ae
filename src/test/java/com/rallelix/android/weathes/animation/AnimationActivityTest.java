/*
 * Checks the rain and cloud animation screens: fetching frames through UpdateAnimationDataService,
 * reusing a stored frame list, stepping frames with the seek bar, and the still view used when a
 * layer is set to single. Expected titles are built from the same stored timestamp file and date
 * format the screen uses, so they hold whatever times the server returns. Several cases write
 * animation_timestamps.txt themselves to control what the screen finds. That file is a header
 * line, then lines of a layer key, a colon and nine '#'-separated entries.
 */
package com.rallelix.android.weathes.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.Host;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.service.UpdateAnimationDataService;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AnimationActivityTest extends AppTest {

    private static <T extends BaseAnimationActivity> T open(Class<T> screen) {
        WeatherStorage.setLocation(app(), HELSINKI);
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Reads the stored frames of the given type, 1 for rain and 2 for cloud as the callers pass
     * it, and formats one frame's local time after the layer's label, as the title should read.
     */
    private static String frameTitle(String kind, int type, int frame) throws IOException {
        ArrayList<AnimationFrame> frames = WeatherStorage.readAnimationFrames(app(), "animation_timestamps.txt", type);
        return kind + " " + WeatherStorage.formatDate(app(), app().getString(R.string.dateFormatMonthDayHourMinute), frames.get(frame).getLocalTime());
    }

    /**
     * An image view counts as showing a frame only when it holds a BitmapDrawable with a bitmap;
     * any other drawable type fails the cast.
     */
    private static boolean shows(BaseAnimationActivity activity, int imageView) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) activity.findViewById(imageView)).getDrawable();
        return image != null && image.getBitmap() != null;
    }

    @Test
    public void theRainScreenFetchesItsFramesAndTheSeekBarStepsThroughThem() throws IOException {
        // Builds this process's preference store before the screen opens, as the other cases do
        // through setPreference.
        prefs();
        RainAnimationActivity rain = open(RainAnimationActivity.class);
        // Until the service has run, the content is a lone TextView saying the frames are being
        // fetched.
        assertEquals(app().getString(R.string.fetching), ((TextView) content(rain)).getText());
        Host.settle();

        assertTrue(file("l1001/map_background.png").exists());
        // One run saves all nine frames of both layers, rain_0 to rain_8 and cloud_0 to cloud_8,
        // and the background in the folder named for id 1001.
        for (int i = 0; i < 9; i++) {
            assertTrue(file("rain_" + i + ".png").exists() && file("cloud_" + i + ".png").exists());
        }
        assertEquals(frameTitle("Rain", 1, 0), text(rain, R.id.frame_title));
        assertTrue(shows(rain, R.id.background_frame) && shows(rain, R.id.layer_frame));
        assertEquals("Helsinki", rain.getSupportActionBar().getTitle());

        SeekBar seekBar = (SeekBar) rain.findViewById(R.id.seekbar);
        seekBar.setProgress(5);
        assertEquals(frameTitle("Rain", 1, 5), text(rain, R.id.frame_title));
        // showFrame(12) lands on frame 7 rather than on the last of the nine, so an index past the
        // range is clamped to 7 here.
        rain.showFrame(12);
        assertEquals(frameTitle("Rain", 1, 7), text(rain, R.id.frame_title));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aSingleFrameIsFetchedAndShownWithTheSettingsHint() throws IOException {
        // Rain off and cloud single: only frame 3 is fetched, it is shown with its title, and the
        // hint toast points to the settings.
        prefs().setPreference("rain", "off");
        prefs().setPreference("cloud", "single");
        CloudAnimationActivity cloud = open(CloudAnimationActivity.class);
        Host.settle();
        assertTrue(file("cloud_3.png").exists());
        assertFalse(file("cloud_0.png").exists() || file("cloud_4.png").exists());
        assertEquals(frameTitle("Cloud", 2, 3), text(cloud, R.id.frame_title));
        assertTrue(shows(cloud, R.id.layer_frame));
        assertEquals(app().getString(R.string.anim_settings_hint), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        SeekBar seekBar = (SeekBar) cloud.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        // After the reset, two presses on the seek bar give one toast between them and leave its
        // progress at 0.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void storedFramesAreShownUntilTheyAreStaleAndWithoutRadarTheFirstRainFrameIsTheStill() throws IOException {
        prefs().setPreference("rain", "single");
        // Nine frames written by hand into a fresh file, so opening the screen reads them without
        // starting a service.
        String frames = "20241201080000:20241201100000#20241201090000:20241201110000#20241201100000:20241201120000"
                + "#20241201110000:20241201130000#20241201120000:20241201140000#20241201130000:20241201150000"
                + "#20241201140000:20241201160000#20241201150000:20241201170000#20241201160000:20241201180000";
        try (PrintWriter out = new PrintWriter(file("animation_timestamps.txt"))) {
            out.println("header");
            out.println("rain:" + frames);
        }
        RainAnimationActivity rain = open(RainAnimationActivity.class);
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals("Rain Dec 1 10:00", text(rain, R.id.frame_title));

        // Backdating the file by 91 minutes makes it stale, so the next open queues a fetch.
        file("animation_timestamps.txt").setLastModified(System.currentTimeMillis() - 91 * 60 * 1000);
        open(RainAnimationActivity.class);
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void withFewerThanFourReadableFramesTheStillViewsShowNoLayer() throws IOException {
        prefs().setPreference("rain", "single");
        prefs().setPreference("cloud", "single");
        // Only the first three entries have the timestamp form; the six single letters do not, and
        // with so few readable frames neither still view shows a layer.
        String frames = "20241201080000:20241201100000#20241201090000:20241201110000#20241201100000:20241201120000#a#b#c#d#e#f";
        try (PrintWriter out = new PrintWriter(file("animation_timestamps.txt"))) {
            out.println("header");
            out.println("rainrad:" + frames);
            out.println("cloudsat:" + frames);
        }
        assertFalse(shows(open(RainAnimationActivity.class), R.id.layer_frame));
        assertFalse(shows(open(CloudAnimationActivity.class), R.id.layer_frame));
    }

    private static byte[] background(LocationParcelable place) throws IOException {
        // Runs the animation service on the calling thread for one place; a place made without an
        // id keeps its background under l-1, so the bytes are read back before the next call
        // overwrites them.
        Host.runService(new Intent(app(), UpdateAnimationDataService.class).putExtra("location", place));
        return Files.readAllBytes(file("l-1/map_background.png").toPath());
    }

    @Test
    public void eachPlaceWithoutAnIdGetsItsOwnMapBackground() throws IOException {
        prefs();
        byte[] helsinki = background(new LocationParcelable("Near Helsinki", 60.2, 24.9));
        // Different coordinates must give different images even though both land in the same l-1
        // folder.
        assertFalse(Arrays.equals(helsinki, background(new LocationParcelable("Near Tallinn", 59.4, 24.7))));
    }

    @Test
    public void tooFewTimestampsShowNoDataAndBothLayersOffFetchNothing() throws IOException {
        // Just two cloud entries, too few for the screen, which then shows the no_data text.
        try (PrintWriter out = new PrintWriter(file("animation_timestamps.txt"))) {
            out.println("header");
            out.println("cloudsat:20241201080000:20241201100000#20241201090000:20241201110000");
        }
        CloudAnimationActivity cloud = open(CloudAnimationActivity.class);
        assertEquals(app().getString(R.string.no_data), ((TextView) content(cloud)).getText());

        prefs().setPreference("rain", "off");
        prefs().setPreference("cloud", "off");
        // With both layers off and no stored list, settling stores nothing: neither the timestamp
        // file nor a still frame appears.
        assertTrue(file("animation_timestamps.txt").delete());
        open(CloudAnimationActivity.class);
        Host.settle();
        assertFalse(file("animation_timestamps.txt").exists());
        assertFalse(file("cloud_3.png").exists());
    }
}
