/*
 * Opens the favourites screen for a history row. It finds the row's location by looking up the
 * clicked view in the adapter's buttonMap, and passes that location as the add_location extra
 * under request code 2.
 */
package com.rallelix.android.weathes.location;

import android.content.Intent;
import android.view.View;

import com.rallelix.android.weathes.IntentFactory;

class FavouriteClickListener implements View.OnClickListener {

    final LocationHistoryAdapter adapter;

    FavouriteClickListener(LocationHistoryAdapter adapter) {
	this.adapter = adapter;
    }

    @Override
    public void onClick(final View view) {
	// A view with no entry in the map gives null, and the click does nothing.
	SavedLocation sloc = (SavedLocation) adapter.buttonMap.get(view);
	if (sloc != null) {
	    Intent intent = IntentFactory.newFavouritesIntent(adapter.activity,
		    0);
	    intent.putExtra("add_location",
		    sloc.getLocation());
	    adapter.activity.startActivityForResult(intent,
		    2);
	}
    }
}
