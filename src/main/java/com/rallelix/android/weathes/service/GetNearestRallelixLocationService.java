/*
 * Looks up the known place nearest to a rough position and broadcasts the result on
 * NEAREST_LOCATION_UPDATE. Each intent is handled on the IntentService worker thread. It reads the
 * "rough_location" extra, queries the coordinate search endpoint with WeatherStorage helpers, and
 * scans the text reply for the line with the smallest distance. Listeners get either that place or
 * an "error_occured" flag. A missing extra or coordinates not above -1000 end the call without any
 * broadcast.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.impl.client.DefaultHttpClient;

public class GetNearestRallelixLocationService extends IntentService {


    private static TagLogger log = FileLogger.getLogger(GetNearestRallelixLocationService.class.getSimpleName());

    public GetNearestRallelixLocationService() {
        super(GetNearestRallelixLocationService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding yields no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("GetNearestRallelixLocationService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.debug("GetNearestRallelixLocationService.onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        log.debug("--------------------GetNearestRallelixLocationService.onHandleIntent");
        long startime = System.currentTimeMillis();

        DefaultHttpClient httpclient = WeatherStorage.createHttpClient();


        LocationParcelable location = (LocationParcelable) intent.getParcelableExtra("rough_location");
        if (location == null) {
            log.error("location is null, aborted");
            return;
        }

        double longitude = location.getLongitude();
        double latitude = location.getLatitude();

        log.debug("GetNearestRallelixLocationService longitude: " + longitude
                + "; latitude: " + latitude);
        // A value at or below -1000 marks an unknown position; real degrees cannot reach it, so
        // both coordinates must exceed it before any request is made.
        if (longitude > -1000.0 && latitude > -1000.0) {
            String aid = WeatherStorage.getAndroidId(this);
            Configuration conf = this.getResources().getConfiguration();
            Locale currentLocale = conf.locale;
            // For example, longitude 13.4 and latitude 52.5 give "lon=13.4&lat=52.5", then the
            // locale's language code such as "de", the measure parameter from WeatherStorage
            // as-is, and the device id.
            String params = "lon=" + Uri.encode(Double.toString(longitude)) + "&lat="
                    + Uri.encode(Double.toString(latitude))
                    + "&lang=" + currentLocale.getLanguage()
                    + "&" + WeatherStorage.getMeasureParam(this)
                    + "&aid=" + aid;

            String link = "http://pw.weatherdata.example/gp/coord-search.php?" + params;

            // locationId -1 means no candidate line has been accepted yet, and tmpdist holds the
            // distance of the current best; the other locals carry that line's fields until the
            // reply ends.
            long locationId = -1;
            String lName = null;
            String lAdmin = null;
            int lRange = -1;
            float lLongitude = 0;
            float lLatitude = 0;
            float tmpdist = 0;
            boolean wasError = false;
            LocationParcelable l = null;

            try {
                String val = null;

                InputStream in = null;
                try {
                    in = WeatherStorage.fetchStream(httpclient, link);
                } catch (URISyntaxException e) {
                    log.error("getNearestLocation: " + e.getMessage(), e);
                    // Wrapping the URI error as an IOException sends it to the outer catch, so a
                    // bad link also ends in an error broadcast.
                    throw new IOException("getNearestLocation: " + e.getMessage());

                }
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                // The first line of the reply is read and discarded; only the lines after it are
                // parsed as places.
                val = r.readLine();
                if (val == null) {

                    // no response from server; reported as an error below
                } else {

                    // Each remaining line is split on '#' into id, name, admin, longitude,
                    // latitude, distance and range, in that order.
                    while ((val = r.readLine()) != null) {

                        try {
                            String data[] = val.split("#");
                            // Lines with fewer than seven fields are skipped without a log entry,
                            // and fields past the seventh are ignored.
                            if (data.length >= 7) {
                                long tmpId = Long.parseLong(data[0]);
                                String tmpName = data[1];
                                String tmpAdmin = data[2];
                                float tmpLong = Float.parseFloat(data[3]);
                                float tmpLat = Float.parseFloat(data[4]);
                                float aTmpdist = Float.parseFloat(data[5]);
                                int tmpRange = Integer.parseInt(data[6]);
                                // The first parsed line is always taken, and later lines replace
                                // it only with a strictly smaller distance, so ties keep the
                                // earlier line; distances 5.2, 3.1, 3.1 pick the second line.
                                if (locationId == -1 || (locationId > -1 && aTmpdist < tmpdist)) {
                                    tmpdist = aTmpdist;

                                    locationId = tmpId;
                                    lName = tmpName;
                                    lAdmin = tmpAdmin;

                                    lLongitude = tmpLong;
                                    lLatitude = tmpLat;
                                    lRange = tmpRange;
                                }
                            }
                        } catch (NumberFormatException e) {
                            // A line with an unparsable number is dropped, and the best line found
                            // so far is kept.
                            log.error("invalid distance/longitude/latitude field in line: " + val);
                        }

                    }
                }
                r.close();

                // An empty reply, or one with no parsable line, leaves locationId at -1 and counts
                // as an error; the parcel built next is then not sent.
                wasError = locationId == -1;
                // The constructor takes latitude before longitude, the reverse of the order in the
                // reply lines.
                l = new LocationParcelable(locationId, lName, lAdmin, lLatitude, lLongitude, lRange);

            } catch (IOException e1) {
                e1.printStackTrace();
                // Any IOException from fetching, reading or closing ends up here, so the broadcast
                // below still goes out, carrying the error flag.
                wasError = true;
            }
            // Exactly one of the two extras is set: the error flag, or the chosen place under
            // "get_rallelix_nearest_location".
            Intent broadCastIntent = new Intent("com.rallelix.weather.android.service.NEAREST_LOCATION_UPDATE");
            if (wasError) {
                broadCastIntent.putExtra("error_occured", true);
            } else {
                broadCastIntent.putExtra("get_rallelix_nearest_location", l);
            }
            sendBroadcast(broadCastIntent);
        } else {
            // Here nothing is broadcast, so listeners waiting for NEAREST_LOCATION_UPDATE hear
            // nothing for this request.
            log.error("invalid geo location");
        }


        log.debug("------ weatherdata location update: " + (System.currentTimeMillis() - startime) + " ms");

    }

}
