/*
 * Draws points of interest as weather icons with rounded name tags and turns map taps into zoom
 * steps or a location lookup. A tap inside a bottom-centre zone zooms the map. Any other tap shows
 * the spinner, registers a NearestLocationReceiver and starts GetNearestRallelixLocationService
 * with the tapped coordinates; that chain ends with PoiWeatherReceiver replacing the contents of
 * items. Every non-shadow draw recomputes the layout fields from the map size, and onTap reads
 * them, so taps are judged against the size seen at the last draw.
 */
package com.rallelix.android.weathes.poi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.rallelix.android.weathes.WeatherResources;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.service.GetNearestRallelixLocationService;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Iterator;

public class PoiOverlay extends ItemizedOverlay {

	static TagLogger log = FileLogger.getLogger(PoiOverlay.class.getSimpleName());

    /**
     * Holds PoiItem objects. PoiWeatherReceiver also clears and refills this list directly, so
     * populate must follow any change for ItemizedOverlay to see it.
     */
    ArrayList items = new ArrayList();
    Activity activity;

    int iconSize;

    // Map metrics
    int mapHeight, mapWidth;

    // Bottom grid metrics
    int cellHeight;
    int halfWidth;

    int bottomBarHeight;
    int zoomOutX;
    int zoomInX;
    int bottomBarTop;
    int bottomZoneBottom;

    // Tap detection space
    int tapLeft;
    int tapRight;
    int tapTop;
    int tapBottom;

    MapController mapController;
    MapView mapView;

    public PoiOverlay(Drawable marker, Activity parent, MapController mc, MapView mapView) {
        super(marker);
        this.activity = parent;
        this.mapController = mc;
        this.mapView = mapView;
    }

    /**
     * populate rebuilds the base class's item cache through size and createItem.
     */
    public void refresh() {
        populate();
    }

    public void addPoint(GeoPoint p, String title, String symbolCode) {
        PoiItem poi = new PoiItem(p, title, symbolCode);
        items.add(poi);
        populate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            updateLayoutMetrics();

            // Marker icons
            Projection projection = mapView.getProjection();
            Paint p = new Paint();
            // Text size is half of iconSize, using integer division; for example, iconSize 40
            // gives 20 px text.
            p.setTextSize(iconSize / 2);
            p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            for (Iterator it = items.iterator(); it.hasNext(); ) {
                PoiItem poi = (PoiItem) it.next();
                Point pt = new Point();
                projection.toPixels(poi.getPoint(), pt);
                // A negative id means the symbol code has no icon. The icon is then skipped and
                // the tag is drawn at the point itself rather than above the icon.
                int symId = WeatherResources.getWeatherIcon(poi.getSymbolCode());
                if (symId>=0) {
	                Drawable dw = activity.getResources().getDrawable(symId);
	                // Centres the icon on the point, 2 * iconSize on each side.
	                dw.setBounds(pt.x - iconSize, pt.y - iconSize, pt.x + iconSize, pt.y + iconSize);
	                dw.draw(canvas);
                }

                String text = poi.getTitle();

                float fontWidth = p.measureText(text);
                float fontHeight = p.getTextSize();
                int halfFontWidth = (int) (fontWidth / 2);

                int iconYOffset = (symId>=0)?iconSize:0;

                // Pads the tag 5 px to each side of the text, 2 px above it and 5 px below the
                // baseline. For example, point (100,200), iconSize 40 and text 60 px wide and 20
                // high give a frame from (65,138) to (135,165), with the text baseline at y 160.
                RectF tagFrame = new RectF(pt.x - halfFontWidth - 5, pt.y - iconYOffset - fontHeight - 2,
                        pt.x - halfFontWidth + fontWidth + 5, pt.y - iconYOffset + 5);
                // The same Paint is reused for every item, so the colour is set again each time:
                // translucent for the fill, then black for the text.
                p.setARGB(160, 214, 211, 198);
                p.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(tagFrame, 5, 5, p);
                p.setColor(Color.BLACK);
                canvas.drawText(text, pt.x - halfFontWidth, pt.y - iconYOffset, p);
            }
        }
    }

    @Override
    protected OverlayItem createItem(int i) {
        return (items.size() >= i ? (OverlayItem)items.get(i) : null);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    protected boolean onTap(int i) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point pt = new Point();
        projection.toPixels(p, pt);
        // Before the first draw all tap bounds are 0, so no tap falls inside the zone and every
        // tap starts a lookup.
        if (pt.x>tapLeft && pt.x<tapRight && pt.y>tapTop && pt.y<tapBottom) {
            // Tap inside the bottom zoom zone
            if (pt.x > mapWidth / 2) {
                mapController.zoomIn();
            }
            else {
                mapController.zoomOut();
            }
        }
        else {
            activity.setProgressBarIndeterminateVisibility(true);
            IntentFilter intnFil = new IntentFilter("com.rallelix.weather.android.service.NEAREST_LOCATION_UPDATE");
            activity.registerReceiver(new NearestLocationReceiver(this), intnFil);

            Intent getRallelixNearestLocationIntent = new Intent(activity, GetNearestRallelixLocationService.class);

            // Converts microdegrees back to degrees; LocationParcelable takes latitude first.
            double pointLongitude = p.getLongitudeE6() / 1E6;
            double pointLatitude = p.getLatitudeE6() / 1E6;
            getRallelixNearestLocationIntent.putExtra("rough_location", new LocationParcelable(pointLatitude, pointLongitude));

            ComponentName cn = activity.startService(getRallelixNearestLocationIntent);
            if (cn == null) {
                log.error("GetNearestRallelixLocationService start failed!");
                activity.setProgressBarIndeterminateVisibility(false);
            }
        }
        // Every tap is consumed, whether it zoomed the map or started a lookup.
        return true;
    }

    /**
     * Derives the zoom tap zone and icon size from the current map size. For a 480 x 800 map:
     * cellHeight 72, halfWidth 240, bottomBarHeight 114, zoomOutX 120, zoomInX 360, bottomBarTop
     * 686, bottomZoneBottom 758. The tap zone is then x 96 to 384 and y 646 to 798, both
     * exclusive, and iconSize is 40.
     */
    private void updateLayoutMetrics() {
        mapHeight = mapView.getHeight();
        mapWidth = mapView.getWidth();
        cellHeight = mapHeight / 11;
        halfWidth = mapWidth / 2;

        bottomBarHeight = mapHeight / 7;

        // left edge of the zoom zone
        zoomOutX = mapWidth/2 - halfWidth/2;

        // top of the bottom zone
        bottomBarTop = mapHeight-bottomBarHeight;

        // right edge of the zoom zone
        zoomInX = mapWidth/2 + halfWidth/2;

        // bottom of the bottom zone
        bottomZoneBottom = (mapHeight-bottomBarHeight)+cellHeight;

        tapLeft = zoomOutX - mapWidth/20;

        tapRight = zoomInX + mapWidth/20;
        tapTop = bottomBarTop - mapHeight/20;
        tapBottom = bottomZoneBottom + mapHeight/20;
        iconSize = Math.min(mapWidth ,mapHeight) / 12;
    }
}
