/*
 * Shows saved locations as list rows, each with a name label and a favourite button. getView fills
 * a row from the SavedLocation at that position and records the row's button in buttonMap.
 * FavouriteClickListener reads that map and the activity field on click to find the location and
 * the screen to start from. Item ids are just positions.
 */
package com.rallelix.android.weathes.location;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;

import java.util.HashMap;
import java.util.List;

public class LocationHistoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    Activity activity;
    private List items;
    HashMap buttonMap;

    public LocationHistoryAdapter(Activity context, List pLocationList) {
	inflater = LayoutInflater.from(context);
	this.activity = context;
	items = pLocationList;
	buttonMap = new HashMap();
    }

    @Override
    public int getCount() {
	return items.size();
    }

    @Override
    public Object getItem(int position) {
	return items.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	SavedLocation item = (SavedLocation) items.get(position);

	// Only a null convertView is inflated; recycled rows are reused and fully rebound below.
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.row_locationhistory, parent,
		    false);
	}

	// The background depends on both position and list size, so it is set on every bind, recycled
	// rows included.
	int bgId = WeatherStorage.getTransientBackground(position, items.size());
	convertView.setBackgroundResource(bgId);

	String item_text = item.getName();
	TextView item_tv;
	item_tv = (TextView) convertView
		.findViewById(R.id.locationhistoryrow_item);
	item_tv.setText(item_text);

	ImageButton favBtn = (ImageButton) convertView
		.findViewById(R.id.locationhistoryrow_favourite);
	// Putting a reused button again replaces its old entry, so a recycled button maps to the row
	// it now shows. If findViewById returns null, the entry goes under the null key, which HashMap
	// allows.
	buttonMap.put(favBtn, item);
	if (favBtn != null) {
	    favBtn.setOnClickListener(new FavouriteClickListener(this));
	}

	return convertView;
    }

}
