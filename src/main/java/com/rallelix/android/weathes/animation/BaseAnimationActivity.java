/*
 * Shows a map background under a rain or cloud overlay for the active location, with a seek bar
 * choosing the overlay frame; a subclass picks the kind by setting animationType (1 rain, 2 cloud)
 * in onCreate. On resume it registers the update receiver, then either starts the download service
 * and shows the fetching layout, or draws what is on disk through readBitmaps and then
 * refreshScreen. readBitmaps fills the frame list, hasData, radarMissing and the bitmap arrays;
 * refreshScreen picks the layout from those fields and ends in showFrame, which the seek bar also
 * drives. Bitmaps are recycled on pause and destroy, so a read must come before the next draw.
 */
package com.rallelix.android.weathes.animation;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallelix.android.weathes.NavMenuActivity;
import com.rallelix.android.weathes.Constants;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.preference.PreferenceStore;
import com.rallelix.android.weathes.service.UpdateAnimationDataService;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class BaseAnimationActivity extends NavMenuActivity
        implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Package-visible so AnimationUpdateReceiver can log through it.
     */
    static TagLogger log = FileLogger.getLogger(BaseAnimationActivity.class.getSimpleName());

    private ImageView backgroundView;
    private ImageView layerView;
    private Bitmap backgroundBitmap;
    /**
     * Frames that readBitmaps reads for the rain type; only the list matching animationType is
     * filled, and it keeps its last value when a read throws.
     */
    private ArrayList rainFrames;
    private ArrayList cloudFrames;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Index of the overlay now shown; -1 means none, so the next showFrame redraws even for the
     * same position.
     */
    private int currentFrame;
    /**
     * Seek bar maximum, captured when the animation layout is inflated; it is 0 before then, so
     * clampPosition maps every position to 0.
     */
    private int maxProgress;
    /**
     * Time in ms of the last hint toast from onTouch; starting at 0 means the first touch always
     * qualifies.
     */
    private long lastTouchToast;
    /**
     * True when the first rain frame has type 3; the still view then shows frame 0 instead of
     * frame 3.
     */
    private boolean radarMissing;
    /**
     * True only when the last readBitmaps got a non-empty frame list; refreshScreen uses it to
     * choose between the animation and no-data layouts.
     */
    private boolean hasData = false;
    /**
     * One receiver per activity, registered in onResume and unregistered in onPause, so broadcasts
     * only redraw a resumed screen.
     */
    private AnimationUpdateReceiver receiver = new AnimationUpdateReceiver(this);

    /* Rain/cloud animation. */

    private Bitmap[] rainBitmaps = new Bitmap[9];
    /**
     * Nine slots for each kind, but readBitmaps only fills indices 0 to 7.
     */
    private Bitmap[] cloudBitmaps = new Bitmap[9];

    /**
     * Recomputed by refreshScreen from the preference; while false, showFrame ignores its position
     * and shows a still frame.
     */
    private boolean animationEnabled = false;

    /**
     * 1 for rain, 2 for cloud; set by the subclass in onCreate.
     */
    protected int animationType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("AnimationActivity.onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
        log.debug("AnimationActivity.onStart");
        createInitialLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        log.debug("AnimationActivity.onResume");
        // Only broadcasts with this action reach the receiver, which rereads the bitmaps and
        // redraws.
        IntentFilter filter = new IntentFilter("com.rallelix.weather.android.service.ANIMATION_UPDATE");
        registerReceiver(receiver, filter);

        // Reset so the next showFrame call redraws even if the position is unchanged.
        currentFrame = -1;

        // True means a fetch was started; the fetching layout stays up until the receiver gets an
        // update broadcast.
        if (readOrFetchData()) {
            setContentView(R.layout.fragment_fetching);
            setActualLayout(Constants.LAYOUT_FETCHING);
        } else {
            // No fetch was started: either data was just read or no location is configured, and
            // refreshScreen handles both.
            refreshScreen();
            File filesDir = getFilesDir();
            File targetFile = new File(filesDir, "animation_timestamps.txt");
            // A stale timestamps file triggers a new fetch right after the old data is drawn.
            boolean fileTooOld = WeatherStorage.isFileStale(targetFile);

            if (fileTooOld) {
                startFetch();
            } else if (lastReadTime != -1 && System.currentTimeMillis() - lastReadTime > 60 * 90 * 1000l) {
                // Bitmaps older than 90 minutes are read again
                readBitmaps();
                // Redraw, since readBitmaps recycled the bitmaps the views were showing.
                refreshScreen();
            }
        }

        // Hints at the setting whenever this type's preference is not "animation", that is, while
        // the still view is in use.
        if (!getSelectedType().equals("animation")) {
            Toast.makeText(this, getString(R.string.anim_settings_hint), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log.debug("AnimationActivity.onPause");
        // Unregistering pairs with the register in onResume; bitmaps are freed while hidden and
        // reread on the next resume.
        unregisterReceiver(receiver);
        recycleBitmaps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the release in case anything was loaded after onPause; slots already null are
        // skipped.
        recycleBitmaps();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // No state is saved
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        log.debug("onProgressChanged - progress:" + progress + " fromUser:" + fromUser);
        // Both user drags and setProgress calls land here. With animation off, showFrame calls
        // setProgress(0), which re-enters once with 0; the next setProgress(0) is no change, so no
        // further callback follows.
        showFrame(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        log.debug("onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        log.debug("onStopTrackingTouch");
    }

    /**
     * With animation on, shows the frame for the clamped position, only when it differs from the
     * current frame and the frame list is long enough. With animation off, forces the seek bar to
     * 0 and shows a fixed frame: index 3, or index 0 for rain when radar is missing; with fewer
     * than four frames no index 3 exists and no frame is shown.
     */
    public void showFrame(int position) {

        if (animationEnabled) {
            // Example: with maxProgress 7, position 9 becomes 7 and -2 becomes 0. The clamp uses
            // the seek bar range, not the frame count, so the size checks below are still needed.
            position = clampPosition(position);

            // The same frame is already shown, so there is nothing to redraw.
            if (currentFrame != position) {
                // Looked up lazily in case refreshScreen has not set it yet.
                if (layerView == null)
                    layerView = (ImageView) findViewById(R.id.layer_frame);

                if (animationType == 1) {
                    // The size check guards rainFrames.get; the bitmap slot itself may be null,
                    // which clears the overlay. The title is the localized label plus the frame's
                    // local time formatted as month, day, hour and minute.
                    if (rainFrames != null && rainFrames.size() > position) {
                        currentFrame = position;
                        log.debug("progress value: " + currentFrame);

                        layerView.setImageBitmap(rainBitmaps[currentFrame]);
                        titleView.setText(getString(R.string.rain)
                                + " "
                                + WeatherStorage.formatDate(
                                BaseAnimationActivity.this,
                                getString(R.string.dateFormatMonthDayHourMinute),
                                ((AnimationFrame) rainFrames.get(currentFrame)).getLocalTime()));
                    }

                } else if (animationType == 2) {
                    // Same as the rain case, for the cloud list and bitmaps.
                    if (cloudFrames != null && cloudFrames.size() > position) {
                        currentFrame = position;
                        log.debug("progress value: " + currentFrame);

                        layerView.setImageBitmap(cloudBitmaps[currentFrame]);
                        titleView.setText(getString(R.string.cloud)
                                + " "
                                + WeatherStorage.formatDate(
                                BaseAnimationActivity.this,
                                getString(R.string.dateFormatMonthDayHourMinute),
                                ((AnimationFrame) cloudFrames.get(currentFrame)).getLocalTime()));
                    }
                }
            }
        } else {
            // Animation is off: show a single still frame
            seekBar.setProgress(0);
            if (layerView == null)
                layerView = (ImageView) findViewById(R.id.layer_frame);

            if (animationType == 1) {
                // radarMissing is only set true from a non-empty list, where index 0 exists.
                if (radarMissing) {
                    if (rainFrames != null && rainFrames.get(0) != null) {
                        layerView.setImageBitmap(rainBitmaps[0]);
                        titleView.setText(getString(R.string.rain)
                                + " "
                                + WeatherStorage.formatDate(
                                BaseAnimationActivity.this,
                                getString(R.string.dateFormatMonthDayHourMinute),
                                ((AnimationFrame) rainFrames.get(0)).getLocalTime()));
                    }
                } else if (rainFrames != null && rainFrames.size() > 3 && rainFrames.get(3) != null) {
                    // Frame 3 is the default still and needs at least four frames.
                    layerView.setImageBitmap(rainBitmaps[3]);
                    titleView.setText(getString(R.string.rain)
                            + " "
                            + WeatherStorage.formatDate(
                            BaseAnimationActivity.this,
                            getString(R.string.dateFormatMonthDayHourMinute),
                            ((AnimationFrame) rainFrames.get(3)).getLocalTime()));
                }

            } else if (animationType == 2) {
                // Cloud has no radar-missing case: the still is always frame 3 when at least four
                // frames exist.
                if (cloudFrames != null && cloudFrames.size() > 3 && cloudFrames.get(3) != null) {
                    layerView.setImageBitmap(cloudBitmaps[3]);
                    titleView.setText(getString(R.string.cloud)
                            + " "
                            + WeatherStorage.formatDate(
                            BaseAnimationActivity.this,
                            getString(R.string.dateFormatMonthDayHourMinute),
                            ((AnimationFrame) cloudFrames.get(3)).getLocalTime()));
                }
            }
        }
    }

    /**
     * Limits position to the range 0 to maxProgress inclusive.
     */
    private int clampPosition(int position) {
        int pos = position;
        if (position > maxProgress) {
            pos = maxProgress;
        } else if (position < 0) {
            pos = 0;
        }

        return pos;
    }

    /**
     * Returns true only when it started a fetch. With no configured location it does nothing and
     * returns false; with an active name it reads if the timestamps file exists and fetches
     * otherwise; with no active name it fetches.
     */
    private boolean readOrFetchData() {
        boolean fetchEnabled = false;
        log.debug("AnimationActivity.readOrFetchData");
        if (locationConfigured) {
            if (LocationPreferences.getActiveName() != null) {
                log.debug("AnimationActivity.readOrFetchData - station is not null");
                // The timestamps file sits at the files root, not in the per-location folder, and
                // its presence alone counts as data on disk.
                File targetFile = new File(getFilesDir(), "animation_timestamps.txt");
                boolean fileExists = targetFile.exists();
                if (fileExists) {
                    readBitmaps();
                } else {
                    startFetch();

                    fetchEnabled = true;
                }
            } else {
                log.debug("AnimationActivity.readOrFetchData - station is null");
                startFetch();

                fetchEnabled = true;
            }
        }
        return fetchEnabled;
    }

    @Override
    protected void refresh() {
        log.debug("AnimationActivity.refreshData");
        if (!locationConfigured) {
            createInitialLocation();
        } else {
            startFetch();
        }
    }

    /**
     * Reloads the background, the frame list and the frame bitmaps for the current type from disk,
     * freeing the old bitmaps first.
     */
    protected void readBitmaps() {
        log.debug("---------------------readBitmaps");
        long start = System.currentTimeMillis();

        // Only the background is read from this per-location folder; the timestamps and frame
        // images come from the files root.
        String locationFolder = "/l" + LocationPreferences.getActiveId();

        String background = getFilesDir().getAbsolutePath()
                + locationFolder + "/"
                + "map_background.png";

        log.debug("AnimationActivity.readBitmaps background from: " + background);

        // Recycling first frees the old bitmaps and detaches them from the views before new ones
        // are decoded, so old and new never sit in memory together.
        recycleBitmaps();

        // A missing background leaves the field null, since recycleBitmaps cleared it, so the
        // background view shows nothing.
        if (new File(background).exists()) {
            backgroundBitmap = BitmapFactory.decodeFile(background);
        }

        if (animationType == 1) {
            try {
                // The last argument selects the frame type to read and matches animationType.
                rainFrames = WeatherStorage.readAnimationFrames(this,
                        "animation_timestamps.txt", 1);

                if (rainFrames != null && rainFrames.size() > 0) {
                    // Type 3 on the first frame marks the radar as missing for this read.
                    radarMissing = ((AnimationFrame) rainFrames.get(0)).getType() == 3;
                    log.debug("Radar missing: " + radarMissing);
                    hasData = true;
                } else {
                    hasData = false;
                }
            } catch (IOException e) {
                hasData = false;
                e.printStackTrace();
            }

        } else if (animationType == 2) {
            try {
                cloudFrames = WeatherStorage.readAnimationFrames(this,
                        "animation_timestamps.txt", 2);

                if (cloudFrames != null && cloudFrames.size() > 0) {
                    hasData = true;
                } else {
                    hasData = false;
                }
            } catch (IOException e) {
                hasData = false;
                e.printStackTrace();
            }
        }

        // Reads rain_0.png to rain_7.png, or the cloud_ files, one per slot; a missing file leaves
        // its slot null.
        for (int i = 0; i < 8; i++) {
            String image;
            if (animationType == 1) {
                image = getFilesDir().getAbsolutePath() + "/"
                        + "rain_" + i + ".png";
                log.debug("AnimationActivity.readBitmaps rain: " + image);

                if (new File(image).exists()) {
                    rainBitmaps[i] = BitmapFactory.decodeFile(image);
                }

                if (rainBitmaps[i] == null)
                    log.debug("rainFrames " + i + " is null!");

            } else if (animationType == 2) {
                image = getFilesDir().getAbsolutePath() + "/"
                        + "cloud_" + i + ".png";
                log.debug("AnimationActivity.readBitmaps cloud: " + image);

                if (new File(image).exists()) {
                    cloudBitmaps[i] = BitmapFactory.decodeFile(image);
                }

                if (cloudBitmaps[i] == null)
                    log.debug("cloudFrames " + i + " is null!");
            }
        }

        // Stamped after loading; onResume compares it against 90 minutes to decide on a reread.
        lastReadTime = System.currentTimeMillis();
        log.error("------ readBitmaps: " + (lastReadTime - start) + " ms");
    }

    /**
     * Chooses a layout: no-config when no location is set, animation when hasData, else no-data;
     * only the animation layout draws bitmaps.
     */
    protected void refreshScreen() {
        log.debug("AnimationActivity.refreshScreen");
        if (!locationConfigured) {
            log.debug("AnimationActivity.refreshScreen - No configuration");
            // setContentView only runs when the layout changes, so views, listeners and the ad are
            // not rebuilt on every refresh.
            if (getActualLayout() != Constants.LAYOUT_NOCONF) {
                setContentView(R.layout.fragment_noconf);
                setActualLayout(Constants.LAYOUT_NOCONF);
            }

        } else {
            if (this.hasData) {
                log.debug("AnimationActivity.refreshScreen - Animations");
                // First switch to the animation layout: look up the views, wire this activity as
                // seek and touch listener, capture the max and load one ad.
                if (getActualLayout() != Constants.LAYOUT_DATA) {
                    setContentView(R.layout.animation_screen);
                    titleView = (TextView) findViewById(R.id.frame_title);
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                    seekBar.setOnSeekBarChangeListener(this);
                    seekBar.setOnTouchListener(this);
                    maxProgress = seekBar.getMax();
                    seekBar.setProgress(0);

                    seekBar.setThumbOffset(5);


                    AdView ad = (AdView) findViewById(R.id.animation_adView);
                    ad.loadAd(new AdRequest());

                    setActualLayout(Constants.LAYOUT_DATA);
                }
                // Recomputed each time, so a changed preference takes effect on the next refresh.
                animationEnabled = getSelectedType().equals("animation");
                applySavedLocation();

                // Looked up again every time, because setContentView may have replaced the views.
                backgroundView = (ImageView) findViewById(R.id.background_frame);
                backgroundView.setImageBitmap(backgroundBitmap);
                log.debug("setImageBitmap background:" + backgroundBitmap + " isShown:" + backgroundView.isShown());

                layerView = (ImageView) findViewById(R.id.layer_frame);

                if (animationType == 1) {
                    // Provisional overlay: the still frame (3, or 0 when radar is missing) or
                    // frame 0 when animating; showFrame(0) below then sets the final image and
                    // title.
                    if (!animationEnabled && !radarMissing) {
                        layerView.setImageBitmap(rainBitmaps[3]);
                    } else {
                        layerView.setImageBitmap(rainBitmaps[0]);
                    }
                    // Resetting currentFrame forces showFrame to redraw frame 0.
                    currentFrame = -1;
                    showFrame(0);
                } else if (animationType == 2) {
                    // Cloud shows frame 0 when animating and frame 3 as the still.
                    if (animationEnabled) {
                        layerView.setImageBitmap(cloudBitmaps[0]);
                    } else {
                        layerView.setImageBitmap(cloudBitmaps[3]);
                    }
                    // Forces showFrame to redraw, as for rain.
                    currentFrame = -1;
                    showFrame(0);
                }
            } else {
                log.debug("AnimationActivity.refreshScreen - No data");
                if (getActualLayout() != Constants.LAYOUT_NODATA) {
                    setContentView(R.layout.fragment_nodata);
                    setActualLayout(Constants.LAYOUT_NODATA);
                }
            }
        }
    }

    /**
     * Detaches bitmaps from the views before recycling, so no view is left drawing a recycled
     * bitmap; then frees the background and all nine slots of both arrays, nulling each.
     */
    private void recycleBitmaps() {
        if (backgroundView != null)
            backgroundView.setImageBitmap(null);
        if (layerView != null)
            layerView.setImageBitmap(null);

        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }

        for (int i = 0; i < 9; i++) {
            if (rainBitmaps != null) {
                if (rainBitmaps[i] != null) {
                    rainBitmaps[i].recycle();
                    rainBitmaps[i] = null;
                }
            }
            if (cloudBitmaps != null) {
                if (cloudBitmaps[i] != null) {
                    cloudBitmaps[i].recycle();
                    cloudBitmaps[i] = null;
                }
            }
        }

        // Asks the runtime to collect the freed bitmaps; the call is only a hint.
        System.gc();
    }

    /**
     * Nothing to cancel here, and dialog cancels are ignored as well.
     */
    @Override
    protected void cancelFetch() {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Once a location is known, download its animation data.
     */
    @Override
    protected void locationFetched() {
        startFetch();
    }

    /**
     * Refetches only when a location is configured.
     */
    @Override
    protected void reloadData() {
        if (locationConfigured) {
            startFetch();
        }
    }

    @Override
    protected void onSettingsChanged() {
        // Fetches only on a switch from the still view to animation; other changes redraw nothing
        // here.
        if (getSelectedType().equals("animation") && !animationEnabled) {
            startFetch();
        }
    }

    /**
     * Shows the fetching layout before starting the service, passing the active location as the
     * "location" extra.
     */
    private void startFetch() {
        setContentView(R.layout.fragment_fetching);
        setActualLayout(Constants.LAYOUT_FETCHING);
        Intent intent = new Intent(this, UpdateAnimationDataService.class);
        intent.putExtra("location", LocationPreferences.getActiveLocation());
        // startService returns null when no matching service exists.
        if (startService(intent) == null)
            log.error("UpdateForecastDataService start failed!");
    }

    /**
     * Returns the rain or cloud preference value according to animationType, or an empty string
     * for any other type; callers compare it with "animation".
     */
    private String getSelectedType() {
        PreferenceStore prefStore = PreferenceStore.getInstance(this);
        String selectedType = "";
        if (animationType == 1) {
            selectedType = (String) prefStore.getPreference("rain");
        } else if (animationType == 2) {
            selectedType = (String) prefStore.getPreference("cloud");
        }

        return selectedType;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the seek bar in still mode show the hint; unlike the other callers, this
        // check ignores case.
        if (v.getId() == R.id.seekbar
                && !getSelectedType().equalsIgnoreCase("animation")) {
            long current = System.currentTimeMillis();

            // Show the hint at most once every 5 seconds
            if (current - lastTouchToast > 5000L) {
                // Example: touches at 1000, 4000 and 7000 ms toast at 1000 and 7000 only, since
                // 4000 - 1000 is not over 5000.
                Toast.makeText(this, getString(R.string.anim_settings_hint), Toast.LENGTH_LONG).show();
                lastTouchToast = current;
            }
        }

        // Returning false leaves the event to the seek bar, so dragging still works.
        return false;
    }
}
