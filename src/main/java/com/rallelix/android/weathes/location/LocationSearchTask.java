/*
 * Runs a location search off the main thread and shows the results on the select-location screen.
 * onPreExecute raises a static counter shared by all search tasks and turns on the title progress
 * spinner for the first one. doInBackground fetches the server's line-based reply and parses it
 * into NearbyLocation objects. onPostExecute hands them to showResults, which sorts them by rank,
 * puts them in place of the history list, and lowers the counter, hiding the spinner when it
 * reaches zero.
 */
package com.rallelix.android.weathes.location;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.WeatherStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.DefaultHttpClient;

class LocationSearchTask extends AsyncTask
{

    final SelectLocationActivity activity;

    /**
     * Only queries[0] is used. Returns null when the URL or the network fails, and an empty list
     * when the server answers with no usable lines.
     */
    protected ArrayList searchLocations(String... queries)
    {
        String query = queries[0];
        DefaultHttpClient defaulthttpclient = WeatherStorage.createHttpClient();
        ArrayList locations = null;
        String androidId = WeatherStorage.getAndroidId(activity);
        try
        {
            // Uri.encode escapes the user's text (a space becomes %20), so it cannot break the
            // parameter list; the language comes from the activity's locale.
            String url = "http://locations.example/gp/search.php?q=" + Uri.encode(query) + "&lang="
                    + activity.locale.getLanguage() + "&aid=" + androidId;
            SelectLocationActivity.log.debug("locSearchURI: " + url);
            InputStream inputstream = WeatherStorage.fetchStream(defaulthttpclient, url);
            // The list is created only after the stream opens, so an error while reading later
            // lines still returns the entries parsed so far.
            locations = new ArrayList();
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
            // Each line: id#name#address#latitude#longitude#rank
            while(true)
            {
                String line = bufferedreader.readLine();
                SelectLocationActivity.log.debug("selectlocation: " + line);
                if(line == null)
                    break;
                // split drops trailing empty strings, so a line such as "1#a#b#2#3#" with an empty
                // rank gives five fields and is skipped; fields beyond the sixth are ignored.
                String fields[] = line.split("#");
                if(fields.length < 6)
                {
                    SelectLocationActivity.log.debug("too few items: " + line);
                    continue;
                }
                // A bad number in any of the four numeric fields drops only that line, and the
                // loop goes on reading.
                try
                {
                    SelectLocationActivity.log.debug("SelectLocation, parsing locationId: " + fields[0]);
                    long locationId = Long.parseLong(fields[0]);
                    SelectLocationActivity.log.debug("SelectLocation, parsing longitude: " + fields[4]);
                    float longitude = Float.parseFloat(fields[4]);
                    SelectLocationActivity.log.debug("SelectLocation, parsing latitude: " + fields[3]);
                    float latitude = Float.parseFloat(fields[3]);
                    SelectLocationActivity.log.debug("SelectLocation, parsing preference: " + fields[5]);
                    int rank = Integer.parseInt(fields[5]);
                    // Latitude comes from fields[3] and longitude from fields[4].
                    NearbyLocation nearbylocation = new NearbyLocation(locationId, fields[1], fields[2], latitude, longitude, rank);
                    // Only when the activity has a last known position; otherwise results get no
                    // reference point.
                    if(activity.hasLastLocation)
                        nearbylocation.setReference(activity.latitude, activity.longitude);
                    locations.add(nearbylocation);
                }
                catch(NumberFormatException numberformatexception)
                {
                    SelectLocationActivity.log.debug("invalid longitude/latitude: " + line);
                }
            }
            bufferedreader.close();
        }
        catch(URISyntaxException urisyntaxexception)
        {
            SelectLocationActivity.log.error("location search: " + urisyntaxexception.getMessage(), urisyntaxexception);
        }
        catch(IOException ioexception)
        {
            SelectLocationActivity.log.error("Not able to search: '" + query + "'");
            // Only HTTP status failures carry a code worth logging; other I/O errors log just the
            // query.
            if(ioexception instanceof HttpResponseException)
            {
                HttpResponseException httpresponseexception = (HttpResponseException)ioexception;
                SelectLocationActivity.log.debug("response code: " + httpresponseexception.getStatusCode());
            }
        }
        return locations;
    }

    protected void showResults(ArrayList locations)
    {
        // A null list means the search failed, so the current list and history stay as they are;
        // the counter is still lowered below.
        if(locations != null)
        {
            activity.locationList = locations;
            // Sorts activity.locationList in place, and the new adapter is given this same list,
            // so the rows appear in rank order.
            Collections.sort(activity.locationList, new LocationComparator(activity));
            ListView listview = (ListView)activity.findViewById(R.id.selectlocation_lv);
            TextView textview = (TextView)activity.findViewById(R.id.selectlocation_history_tv);
            // The history heading is hidden once search results replace the history.
            textview.setVisibility(View.GONE);
            listview.setAdapter(new LocationAdapter(activity, activity.locationList));
            listview.invalidate();
            activity.historyList = null;
        }
        // Must run for every task, failed ones included, to balance the increment in onPreExecute;
        // otherwise the spinner would stay on.
        SelectLocationActivity.searchState--;
        if(SelectLocationActivity.searchState == 0)
            activity.setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        showResults((ArrayList)result);
    }

    LocationSearchTask(SelectLocationActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    protected void onPreExecute()
    {
        // Only the first of several overlapping searches turns the spinner on; later ones just
        // raise the count.
        if(SelectLocationActivity.searchState == 0)
            activity.setProgressBarIndeterminateVisibility(true);
        SelectLocationActivity.searchState++;
    }

    @Override
    protected Object doInBackground(Object... queries)
    {
        // Runs on a background thread; the returned list goes to onPostExecute.
        return searchLocations((String[])queries);
    }
}
