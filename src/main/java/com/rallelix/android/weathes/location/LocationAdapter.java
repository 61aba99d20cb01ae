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

/**
 * List adapter for location rows. Each row's favourite button maps to the location it currently
 * shows.
 */
public class LocationAdapter extends BaseAdapter
{

    Activity activity;
    HashMap buttonMap;
    private List items;
    private LayoutInflater mInflater;

    public LocationAdapter(Activity activity1, List list)
    {
        mInflater = LayoutInflater.from(activity1);
        activity = activity1;
        items = list;
        buttonMap = new HashMap();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The row position is used as the id, so ids are not stable if the list changes.
        return (long)i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup)
    {
        NearbyLocation nearbylocation = (NearbyLocation)items.get(i);
        if(view == null)
            view = mInflater.inflate(R.layout.row_selectlocation, viewgroup, false);
        // The background depends on the position and the list size, so recycled views are restyled
        // every time.
        view.setBackgroundResource(WeatherStorage.getTransientBackground(i, items.size()));
        String s = nearbylocation.getName();
        ((TextView)view.findViewById(R.id.selectlocationrow_location)).setText(s);
        ((TextView)view.findViewById(R.id.selectlocationrow_country)).setText(WeatherStorage.getCountryName(nearbylocation.getAddress()));
        ImageButton imagebutton = (ImageButton)view.findViewById(R.id.selectlocationrow_favourite);
        // Recycled buttons are overwritten with the current row's location. The key is put even
        // when the button is null.
        buttonMap.put(imagebutton, nearbylocation);
        if(imagebutton != null)
            imagebutton.setOnClickListener(new FavouriteClickListener2(this));
        return view;
    }
}
