/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which cannot be had here: maps points to
 * the MapView's pixels and back.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
