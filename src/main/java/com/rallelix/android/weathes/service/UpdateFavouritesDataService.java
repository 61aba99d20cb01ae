/*
 * Refreshes stored observation data for a list of favourite places, then broadcasts
 * FAVOURITES_UPDATE once. For each entry in the "location_update_data" list, a type=3 request is
 * built from the id, or from the coordinates if there is no id. A ForecastFetchThread then saves
 * the reply with directory argument "favourites_data" and the entry's name plus ".txt" as file
 * name. Each thread is joined before the next entry starts, so requests run one after another.
 * Entries with no usable position are logged and skipped.
 */
package com.rallelix.android.weathes.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.IBinder;

import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.location.LocationParcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateFavouritesDataService extends IntentService {


    private static TagLogger log = FileLogger.getLogger(UpdateFavouritesDataService.class.getSimpleName());


    public UpdateFavouritesDataService() {
        super(UpdateFavouritesDataService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("UpdateFavouritesDataService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.debug("UpdateFavouritesDataService.onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        log.debug("--------------------UpdateFavouritesDataService.onHandleIntent");
        long startime = System.currentTimeMillis();

        // An empty list fetches nothing but still leads to the broadcast below.
        ArrayList<LocationParcelable> locations = intent.getParcelableArrayListExtra("location_update_data");

        DefaultHttpClient httpclient = WeatherStorage.createHttpClient();

        for (LocationParcelable locationParcelable : locations) {

            long locID = locationParcelable.getLocationId();
            double longitude = locationParcelable.getLongitude();
            double latitude = locationParcelable.getLatitude();
            // The entry's name becomes the file name, so "Berlin" is saved as "Berlin.txt", and
            // two entries with the same name write the same file.
            String favFileName = locationParcelable.getName();
            URI address;
            Thread st1;
            log.debug("UpdateFavouritesDataService longitude: " + longitude
                    + "; latitude: " + latitude);
            // An id of 0 or more, or two coordinates above the -1000 unknown marker, is needed to
            // build a request.
            if (locID > -1l || (longitude > -1000.0 && latitude > -1000.0)) {
                String aid = WeatherStorage.getAndroidId(this);
                Configuration conf = this.getResources().getConfiguration();
                Locale currentLocale = conf.locale;
                String params;
                // The id wins over coordinates: id 42 gives "l=42" with no lon/lat.
                if (locID > -1) {
                    params = "l=" + locID;
                } else
                    params = "lon=" + Uri.encode(Double.toString(longitude)) + "&lat=" + Uri.encode(Double.toString(latitude));

                params += "&lang=" + currentLocale.getLanguage() + "&" + WeatherStorage.getMeasureParam(this) + "&aid=" + aid;
                try {
                    address = new URI("http://pw.weatherdata.example/gp/data-tz-combined.php?type=3&" + params);
                } catch (URISyntaxException e2) {
                    e2.printStackTrace();
                    // On a bad URI the address stays null and is still passed to the fetch thread.
                    address = null;
                }
                st1 = new ForecastFetchThread(getApplicationContext(), httpclient, address, "favourites_data", favFileName + ".txt");
                st1.start();
                try {
                    // Joining inside the loop runs the favourites strictly one at a time, so the
                    // total time is the sum of all requests.
                    st1.join();
                } catch (InterruptedException e) {
                    // An interrupt only skips the wait for this entry; the loop goes on with the
                    // next favourite.
                    e.printStackTrace();
                }
            } else {
                log.error("invalid geo location");
            }

        }
        // The broadcast is sent once after the whole list, even when some entries were skipped or
        // failed.
        Intent broadCastIntent = new Intent("com.rallelix.weather.android.service.FAVOURITES_UPDATE");

        sendBroadcast(broadCastIntent);
        log.debug("------ favourites update: " + (System.currentTimeMillis() - startime) + " ms");


    }

}
