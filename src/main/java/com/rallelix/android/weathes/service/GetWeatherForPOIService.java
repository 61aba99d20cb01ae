/*
 * Fetches current observations for one place, chosen by id or by coordinates, then broadcasts
 * GET_WEATHER_FOR_POI_UPDATE with the location it was given. The download runs on a
 * ForecastFetchThread that writes "latest_observations.txt.poi". The handler waits for that thread
 * and then deletes any hourly and daily forecast files of the names the forecast service uses. An
 * invalid location still gets the broadcast, but a missing extra, a bad URI or an interrupted wait
 * returns before broadcasting.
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

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.impl.client.DefaultHttpClient;

public class GetWeatherForPOIService extends IntentService {


    private static TagLogger log = FileLogger.getLogger(GetWeatherForPOIService.class.getSimpleName());

    public GetWeatherForPOIService() {
        super(GetWeatherForPOIService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("GetWeatherForPOIService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.debug("GetWeatherForPOIService.onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        log.debug("--------------------GetWeatherForPOIService.onHandleIntent");
        long startime = System.currentTimeMillis();

        LocationParcelable location = (LocationParcelable) intent.getParcelableExtra("rough_location");
        if (location == null) {
            log.error("location is null, aborted");
            return;
        }

        long locID = location.getLocationId();
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();

        DefaultHttpClient httpclient = WeatherStorage.createHttpClient();


        log.debug("GetWeatherForPOIService longitude: " + longitude
                + "; latitude: " + latitude);
        // A place is usable if it has an id of 0 or more, or if both coordinates exceed the -1000
        // marker for an unknown position.
        if (locID > -1 || (longitude > -1000.0 && latitude > -1000.0)) {
            String aid = WeatherStorage.getAndroidId(this);
            Configuration conf = this.getResources().getConfiguration();
            Locale currentLocale = conf.locale;

            String ps;
            // The id wins over coordinates: id 42 gives "l=42", and the coordinates are left out
            // of the request.
            if (locID > -1) {
                ps = "l=" + locID;
            } else
                ps = "lon=" + Uri.encode(Double.toString(longitude)) + "&lat=" + Uri.encode(Double.toString(latitude));
            String params = ps + "&lang=" + currentLocale.getLanguage() + "&"
                    + WeatherStorage.getMeasureParam(this) + "&aid=" + aid;


            URI address = null;
            try {
                address = new URI("http://pw.weatherdata.example/gp/data-tz-combined.php?type=3&" + params);
            } catch (URISyntaxException e2) {
                e2.printStackTrace();
                return;
            }
            // Joining right after start makes this handler block until the fetch thread finishes,
            // so the deletes and the broadcast come after it.
            Thread st = new ForecastFetchThread(getApplicationContext(), httpclient, address, null, "latest_observations.txt.poi");
            st.start();
            try {
                st.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt returns here, so the forecast files are not deleted and nothing is
                // broadcast.
                return;
            }
            File internalPath = getFilesDir();
            // File.delete returns false when the file is absent, and the result is ignored, so a
            // missing file is not an error.
            new File(internalPath, "hourly_forecast.txt").delete();
            new File(internalPath, "daily_forecast.txt").delete();
        } else {
            log.error("invalid geo location");
        }
        // This runs for both valid and invalid locations, and the extra carries the input
        // location, not the fetched data.
        Intent broadCastIntent = new Intent("com.rallelix.weather.android.service.GET_WEATHER_FOR_POI_UPDATE");
        broadCastIntent.putExtra("get_rallelix_nearest_location", location);
        sendBroadcast(broadCastIntent);

        log.debug("------ GetWeatherForPOIService update: " + (System.currentTimeMillis() - startime) + " ms");

    }

}
