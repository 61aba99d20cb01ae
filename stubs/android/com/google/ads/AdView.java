/*
 * Stand-in for the AdMob SDK, which is not served: a plain placeholder where the ad would be.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows nothing more than the placeholder.
     */
    public void loadAd(AdRequest request) {
    }
}
