/*
 * Forwards a tap on the add-current button to FavouritesActivity.addCurrentLocation, which adds
 * the active location to the favourites.
 */
package com.rallelix.android.weathes.favourites;

import android.view.View;

class AddCurrentClickListener implements View.OnClickListener
{
	final FavouritesActivity activity;
	
	AddCurrentClickListener(FavouritesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.addCurrentLocation();
	}
}
