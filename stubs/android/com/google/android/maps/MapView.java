/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which cannot be had here. A plain map
 * surface without tiles: a linear projection around the controller's centre, 256 pixels for the
 * whole world at zoom 0 and twice that for each level up. It draws its overlays and hands a tap,
 * as a GeoPoint, to their onTap(GeoPoint, MapView), topmost first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View implements Projection {

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private ZoomButtonsController zoomButtonsController;
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(222, 232, 214));
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return this;
    }

    /**
     * Does nothing here, whereas the library's MapView shows its own zoom buttons when this is
     * true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void displayZoomControls(boolean takeFocus) {
    }

    public ZoomButtonsController getZoomButtonsController() {
        if (zoomButtonsController == null) {
            zoomButtonsController = new ZoomButtonsController(this);
        }
        return zoomButtonsController;
    }

    /**
     * The projection is linear in degrees, while the library's MapView uses Mercator, so pixel
     * positions differ away from the equator.
     */
    private double microdegreesPerPixel() {
        return 360e6 / (256.0 * (1 << controller.zoom));
    }

    @Override
    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        double scale = microdegreesPerPixel();
        out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - controller.center.getLongitudeE6()) / scale);
        out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - controller.center.getLatitudeE6()) / scale);
        return out;
    }

    @Override
    public GeoPoint fromPixels(int x, int y) {
        double scale = microdegreesPerPixel();
        int lon = (int) Math.round(controller.center.getLongitudeE6() + (x - getWidth() / 2.0) * scale);
        int lat = (int) Math.round(controller.center.getLatitudeE6() - (y - getHeight() / 2.0) * scale);
        return new GeoPoint(lat, lon);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Drags never pan the map here, unlike the library; only a tap within the touch slop is passed
     * to overlays.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    GeoPoint p = fromPixels((int) event.getX(), (int) event.getY());
                    for (int i = overlays.size() - 1; i >= 0; i--) {
                        if (overlays.get(i).onTap(p, this)) {
                            break;
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
