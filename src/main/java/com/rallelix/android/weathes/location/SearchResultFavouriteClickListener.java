/*
 * Handles a tap on a row's favourite button: it looks up the location that LocationAdapter stored
 * for that exact button, puts it as the "add_location" extra on the intent from
 * IntentFactory.newFavouritesIntent, and starts it for a result under request code 2. A button not
 * found in the map does nothing.
 */
package com.rallelix.android.weathes.location;

import android.content.Intent;
import android.view.View;

import com.rallelix.android.weathes.IntentFactory;

class SearchResultFavouriteClickListener
    implements android.view.View.OnClickListener
{

    final LocationAdapter adapter;

    @Override
    public void onClick(View view)
    {
        NearbyLocation location = (NearbyLocation)adapter.buttonMap.get(view);
        if(location != null)
        {
            Intent intent = IntentFactory.newFavouritesIntent(adapter.activity, 0);
            intent.putExtra("add_location", location.getLocation());
            adapter.activity.startActivityForResult(intent, 2);
        }
    }

    SearchResultFavouriteClickListener(LocationAdapter adapter)
    {
        this.adapter = adapter;
    }
}
