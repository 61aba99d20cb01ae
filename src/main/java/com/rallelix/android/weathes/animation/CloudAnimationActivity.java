/*
 * Cloud variant of the animation screen. It sets animationType and the nav menu entry to 2 after
 * the base onCreate, before onResume reads them, and on each start it reports a tracker event with
 * the active location name.
 */
package com.rallelix.android.weathes.animation;

import android.os.Bundle;

import com.rallelix.android.weathes.AppState;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.preference.LocationPreferences;

public class CloudAnimationActivity extends BaseAnimationActivity {
    static private TagLogger log = FileLogger.getLogger(CloudAnimationActivity.class.getSimpleName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("CloudAnimationActivity.onCreate");

        // cloud animation
        animationType = 2;
        navMenu = 2;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppState.getInstance().getTracker().trackEvent("Cloud animation", "onStart",
                LocationPreferences.getActiveName(), 0);
    }
}
