/*
 * Adapter that builds one row per SavedLocation in the shared list: name, weather icon,
 * temperature in its colour, and summary. The list stays owned by FavouritesActivity, which
 * changes it in place and then calls notifyDataSetChanged.
 */
package com.rallelix.android.weathes.favourites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallelix.android.weathes.RallelixWeatherApplication;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherResources;
import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.location.SavedLocation;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.util.List;

public class FavouritesAdapter extends BaseAdapter
{
	private static TagLogger log = FileLogger.getLogger(FavouritesAdapter.class.getSimpleName());

	private LayoutInflater inflater = LayoutInflater.from(RallelixWeatherApplication.getInstance());
	private List items;

	public FavouritesAdapter(List items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The id is the position, so ids change whenever items are reordered or deleted.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final SavedLocation item = (SavedLocation)items.get(position);
		// A recycled row is reused as it is, so every field below is set on each call.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.row_favourites, parent, false);

		// The background depends on both position and list size, so rows can change look after an
		// add or delete.
		convertView.setBackgroundResource(WeatherStorage.getTransientBackground(position, items.size()));

		String station = item.getName();
		final TextView stationLabel = (TextView) convertView.findViewById(R.id.favourites_station);
		stationLabel.setText(station);

		final ImageView symbolImage = (ImageView)convertView.findViewById(R.id.favourites_symbol);
		String symbol = item.getSymbol();
		// Items with no symbol show a transparent image.
		int imageId =  symbol != null ?  WeatherResources.getWeatherIcon(symbol) : R.drawable.transparent;
		symbolImage.setImageResource(imageId);

		String temperature = item.getTemperature();
		// Null values become empty text so that a recycled row does not keep the previous
		// location's temperature or summary.
		if (temperature == null)
			temperature = "";
		TextView temperatureLabel = (TextView) convertView.findViewById(R.id.favourites_temperature);
		temperatureLabel.setText(temperature);
		temperatureLabel.setTextColor(item.getTemperatureColor());

		String summary = item.getSummary();
		if (summary == null)
			summary = "";
		TextView summaryTextView = (TextView) convertView.findViewById(R.id.favourites_summary);
		summaryTextView.setText(summary);

		return convertView;
	}

}
