/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which cannot be had here: the centre and
 * zoom level of a MapView.
 */
package com.google.android.maps;

public class MapController {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    private final MapView mapView;
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = MIN_ZOOM;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        mapView.invalidate();
        return zoom;
    }

    /**
     * Jumps at once, unlike Maps v1, which animates the move.
     */
    public void animateTo(GeoPoint point) {
        center = point;
        mapView.invalidate();
    }

    public boolean zoomIn() {
        int before = zoom;
        return setZoom(zoom + 1) != before;
    }

    public boolean zoomOut() {
        int before = zoom;
        return setZoom(zoom - 1) != before;
    }
}
