/*
 * Map overlay item that carries a weather symbol code beside its point; the title also serves as
 * the snippet.
 */
package com.rallelix.android.weathes.poi;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class PoiItem extends OverlayItem {
    private String symbolCode;

    public PoiItem(GeoPoint point, String title, String symbolCode) {
        super(point, title, title);

        this.symbolCode = symbolCode;
    }

    public String getSymbolCode() {
        return symbolCode;
    }
}
