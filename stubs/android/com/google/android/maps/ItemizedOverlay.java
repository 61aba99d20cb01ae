/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which cannot be had here: an overlay of
 * items that the subclass creates on populate().
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final ArrayList<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads the items again from createItem, 0 to size() - 1.
     */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    /**
     * Never called in this stub; Maps v1 calls it when a tap hits an item.
     */
    protected boolean onTap(int index) {
        return false;
    }
}
