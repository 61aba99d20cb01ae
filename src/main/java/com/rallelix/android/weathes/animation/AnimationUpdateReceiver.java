/*
 * Redraws its activity on any broadcast it receives: it first rereads the bitmaps from disk, then
 * refreshes the screen, so the draw sees the new data.
 */
package com.rallelix.android.weathes.animation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnimationUpdateReceiver extends BroadcastReceiver {

    final BaseAnimationActivity activity;

    public AnimationUpdateReceiver(BaseAnimationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent broadcastIntent) {
        BaseAnimationActivity.log.error("AnimationActivity AnimationUpdateReceiver onReceive");
        activity.readBitmaps();
        activity.refreshScreen();
    }
}
