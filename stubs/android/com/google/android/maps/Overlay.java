/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which cannot be had here: a layer the
 * MapView draws over its surface and offers taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Returns true when the tap was handled, which stops it going to the overlays below.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
