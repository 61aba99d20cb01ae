/*
 * Supplies the rows of a location list: each row shows a NearbyLocation's name and the country
 * derived from its address, and the row's favourite button is recorded in buttonMap against that
 * location so SearchResultFavouriteClickListener can tell which row was tapped. The list passed to
 * the constructor is held by reference, not copied, so a caller that sorts or changes it sees the
 * change on the next redraw.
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

public class LocationAdapter extends BaseAdapter
{

    Activity activity;
    /**
     * Keyed by the favourite ImageButton of each row; when a row view is recycled its button is
     * put again with the new location, replacing the old value for that same key.
     */
    HashMap buttonMap;
    private List items;
    private LayoutInflater mInflater;

    public LocationAdapter(Activity activity, List items)
    {
        mInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.items = items;
        buttonMap = new HashMap();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an id only refers to the same location while the list
        // order stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        NearbyLocation location = (NearbyLocation)items.get(position);
        if(view == null)
            view = mInflater.inflate(R.layout.row_selectlocation, parent, false);
        view.setBackgroundResource(WeatherStorage.getTransientBackground(position, items.size()));
        ((TextView)view.findViewById(R.id.selectlocationrow_location)).setText(location.getName());
        ((TextView)view.findViewById(R.id.selectlocationrow_country)).setText(WeatherStorage.getCountryName(location.getAddress()));
        ImageButton favouriteButton = (ImageButton)view.findViewById(R.id.selectlocationrow_favourite);
        buttonMap.put(favouriteButton, location);
        if(favouriteButton != null)
            favouriteButton.setOnClickListener(new SearchResultFavouriteClickListener(this));
        return view;
    }
}
