/*
 * Handles the update service's broadcast. It rereads the favourites' data files into the activity,
 * hides the progress spinner and redraws the list.
 */
package com.rallelix.android.weathes.favourites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FavouritesUpdateReceiver extends BroadcastReceiver
{
	final FavouritesActivity activity;
	
	public FavouritesUpdateReceiver(FavouritesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		FavouritesActivity.log.error("FavouritesActivity FavouritesUpdateReceiver onReceive");
		activity.refreshItemData();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		activity.adapter.notifyDataSetChanged();
	}
}
