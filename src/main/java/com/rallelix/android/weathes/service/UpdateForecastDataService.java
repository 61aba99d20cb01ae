/*
 * Refreshes forecast data for one location and then hands that location on to
 * UpdateAnimationDataService. Three type variants of the same endpoint are fetched in parallel:
 * type=3 into "latest_observations.txt", type=1 into "hourly_forecast.txt" and type=2 into
 * "daily_forecast.txt". The handler waits for all three threads, then broadcasts FORECAST_UPDATE
 * and starts the animation service, so a forecast refresh is followed by a map refresh. A missing
 * extra or an unusable position ends the call with no fetch, no broadcast and no animation start.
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
import java.util.Locale;

import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateForecastDataService extends IntentService {


    private static TagLogger log = FileLogger.getLogger(UpdateForecastDataService.class.getSimpleName());

    public UpdateForecastDataService() {
        super(UpdateForecastDataService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("UpdateForecastDataService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.debug("UpdateForecastDataService.onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        log.debug("--------------------UpdateForecastDataService.onHandleIntent");
        long startime = System.currentTimeMillis();


        DefaultHttpClient httpclient = WeatherStorage.createHttpClient();


        LocationParcelable location = (LocationParcelable) intent.getParcelableExtra("location");
        if (location == null) {
            log.error("location is null, aborted");
            return;
        }

        long locID = location.getLocationId();
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();

        URI address;

        Thread st1 = null;
        log.debug("UpdateForecastDataService longitude: " + longitude
                + "; latitude: " + latitude);
        // The call goes ahead with an id of 0 or more, or with both coordinates above the -1000
        // marker for an unknown position.
        if (locID > -1l || (longitude > -1000.0 && latitude > -1000.0)) {
            String aid = WeatherStorage.getAndroidId(this);
            Configuration conf = this.getResources().getConfiguration();
            Locale currentLocale = conf.locale;
            String ps;
            // The id wins over coordinates: id 42 sends "l=42" and leaves lon/lat out.
            if (locID > -1) {
                ps = "l=" + locID;
            } else
                ps = "lon=" + Uri.encode(Double.toString(longitude)) + "&lat=" + Uri.encode(Double.toString(latitude));

            // All three requests share these parameters and differ only in the type value put in
            // front of them.
            String params = ps +
                    "&lang=" + currentLocale.getLanguage()
                    + "&" + WeatherStorage.getMeasureParam(this) +
                    "&aid=" + aid;

            String link;
            link = "http://pw.weatherdata.example/gp/data-tz-combined.php?type=3&" + params;
            try {
                address = new URI(link);
            } catch (URISyntaxException e2) {
                e2.printStackTrace();
                // If the first URI fails, the observations thread is started with a null address.
                address = null;
            }
            st1 = new ForecastFetchThread(getApplicationContext(), httpclient, address, null, "latest_observations.txt");
            st1.start();

            link = "http://pw.weatherdata.example/gp/data-tz-combined.php?type=1&" + params;
            try {
                address = new URI(link);
            } catch (URISyntaxException e2) {
                e2.printStackTrace();
            }
            Thread st2 = new ForecastFetchThread(getApplicationContext(), httpclient, address, null, "hourly_forecast.txt");
            st2.start();

            link = "http://pw.weatherdata.example/gp/data-tz-combined.php?type=2&" + params;

            try {
                address = new URI(link);
            } catch (URISyntaxException e2) {
                e2.printStackTrace();
            }

            Thread st3 = new ForecastFetchThread(getApplicationContext(), httpclient, address, null, "daily_forecast.txt");
            st3.start();
            // The three threads were all started before this, so they run concurrently, and
            // waiting on them in turn takes about as long as the slowest one.
            try {
                st1.join();
                st2.join();
                st3.join();
            } catch (InterruptedException e) {
                // An interrupt skips the remaining joins, and the broadcast and the animation
                // start still follow.
                e.printStackTrace();
            }
            sendBroadcast(new Intent("com.rallelix.weather.android.service.FORECAST_UPDATE"));
            // The animation service reads its location from the "location" extra, the same key
            // this service read, so it receives the same place.
            Intent animationUpdColl = new Intent(UpdateForecastDataService.this, UpdateAnimationDataService.class);
            animationUpdColl.putExtra("location", location);
            startService(animationUpdColl);
        } else {
            log.error("invalid geo location");
        }

        log.debug("------ forecast update: " + (System.currentTimeMillis() - startime) + " ms");

    }

}
