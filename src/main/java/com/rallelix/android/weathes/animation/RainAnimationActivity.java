/*
 * Rain variant of the animation screen. It sets animationType and the nav menu entry to 1 after
 * the base onCreate, before onResume reads them, and on each start it reports a tracker event with
 * the active location name.
 */
package com.rallelix.android.weathes.animation;

import android.os.Bundle;

import com.rallelix.android.weathes.AppState;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.preference.LocationPreferences;

public class RainAnimationActivity extends BaseAnimationActivity {
    static private TagLogger log = FileLogger.getLogger(RainAnimationActivity.class.getSimpleName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("RainAnimationActivity.onCreate");

        // rain animation
        animationType = 1;
        navMenu = 1;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppState.getInstance().getTracker().trackEvent("Rain animation", "onStart",
                LocationPreferences.getActiveName(), 0);
    }
}
