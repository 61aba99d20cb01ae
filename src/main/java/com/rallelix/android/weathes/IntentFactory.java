/*
 * Builds explicit Intents for the app's top-level screens. Each one carries
 * FLAG_ACTIVITY_CLEAR_TOP, so when the target activity already exists in the task, the activities
 * above it are closed instead of a second copy being stacked. The favourites and preference
 * Intents also carry the caller's navigation-menu index as an int extra under SourceNavMenu.
 * newIntentForNavIndex maps menu positions 0 to 3 onto the forecast, rain animation, cloud
 * animation and meteogram screens.
 */
package com.rallelix.android.weathes;

import android.content.Context;
import android.content.Intent;

import com.rallelix.android.weathes.animation.CloudAnimationActivity;
import com.rallelix.android.weathes.animation.RainAnimationActivity;
import com.rallelix.android.weathes.favourites.FavouritesActivity;
import com.rallelix.android.weathes.forecast.ForecastActivity;
import com.rallelix.android.weathes.location.SelectLocationActivity;
import com.rallelix.android.weathes.meteogram.MeteogramActivity;
import com.rallelix.android.weathes.poi.PickPointOfInterestActivity;
import com.rallelix.android.weathes.preference.RallelixAppPreferenceActivity;

public final class IntentFactory {

    /**
     * Each factory binds the caller's Context to one target activity class, so the Intent is
     * explicit and is resolved without intent filters.
     */
    public static Intent newForecastIntent(Context context) {
        Intent intent = new Intent(context, ForecastActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent newRainAnimationIntent(Context context) {
        Intent intent = new Intent(context, RainAnimationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent newCloudAnimationIntent(Context context) {
        Intent intent = new Intent(context, CloudAnimationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent newMeteogramIntent(Context context) {
        Intent intent = new Intent(context, MeteogramActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent newSelectLocationIntent(Context context) {
        Intent intent = new Intent(context, SelectLocationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * indexNavMenu is stored under the same SourceNavMenu key that newPreferenceIntent uses, so
     * both target screens can read it the same way.
     */
    public static Intent newFavouritesIntent(Context context, int indexNavMenu) {
        Intent intent = new Intent(context, FavouritesActivity.class);
        intent.putExtra("SourceNavMenu", indexNavMenu);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent newPoiIntent(Context context) {
        Intent intent = new Intent(context, PickPointOfInterestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent newPreferenceIntent(Context context, int indexNavMenu) {
        Intent intent = new Intent(context, RallelixAppPreferenceActivity.class);
        intent.putExtra("SourceNavMenu", indexNavMenu);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    /**
     * Only positions 0 to 3 are mapped. Any other value skips every case and returns the initial
     * null, so callers must check the result before starting an activity.
     */
    public static Intent newIntentForNavIndex(Context context, int indexNavMenu) {
        Intent intent = null;
        switch (indexNavMenu) {
            case 0:
                intent = IntentFactory.newForecastIntent(context);
                break;
            case 1:
                intent = IntentFactory.newRainAnimationIntent(context);
                break;
            case 2:
                intent = IntentFactory.newCloudAnimationIntent(context);
                break;
            case 3:
                intent = IntentFactory.newMeteogramIntent(context);
                break;
        }
        return intent;
    }

}
