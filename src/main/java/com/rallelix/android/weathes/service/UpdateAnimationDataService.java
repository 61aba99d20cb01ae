/*
 * Downloads the layers of a weather map animation for one location and then broadcasts
 * ANIMATION_UPDATE. A timestamps file is fetched first, because the rain and cloud frame lists
 * come from it through WeatherStorage.readAnimationFrames. A background map is fetched alongside
 * it, but only when it is not already cached. Every download runs on its own ForecastFetchThread.
 * All frame threads are started before any is joined, so they run concurrently, and all are
 * awaited before the broadcast. The "rain" and "cloud" preferences choose between no layers, one
 * still frame, or every frame.
 */
package com.rallelix.android.weathes.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.IBinder;

import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.animation.AnimationFrame;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.preference.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateAnimationDataService extends IntentService {


    private static TagLogger log = FileLogger.getLogger(UpdateAnimationDataService.class.getSimpleName());

    public UpdateAnimationDataService() {
        super(UpdateAnimationDataService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("UpdateAnimationDataService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.debug("UpdateAnimationDataService.onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        log.debug("--------------------UpdateAnimationDataService.onHandleIntent");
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

        // define map size
        Point sp = WeatherStorage.getScreenSize();
        // Screen width and height are sent as w and h on the background and every frame request.
        int w = sp.x;
        int h = sp.y;


        log.debug("UpdateAnimationDataService locID:" + locID + "; longitude: " + longitude
                + "; latitude: " + latitude);
        // A valid id, or two coordinates above the -1000 marker, is needed; otherwise nothing is
        // fetched and nothing is broadcast.
        if (locID > -1l || (longitude > -1000.0 && latitude > -1000.0)) {
            String aid = WeatherStorage.getAndroidId(this);
            Configuration conf = this.getResources().getConfiguration();
            Locale currentLocale = conf.locale;
            String ps;
            if (locID > -1) {
                ps = "l=" + locID;
            } else
                ps = "lon=" + Uri.encode(Double.toString(longitude)) + "&lat=" + Uri.encode(Double.toString(latitude));

            // Unlike the forecast requests, these layer parameters carry no measure parameter.
            String params = ps + "&lang=" + currentLocale.getLanguage() + "&aid=" + aid;

            String path;
            PreferenceStore prefs = PreferenceStore.getInstance(this);
            String rain = (String) prefs.getPreference("rain");
            String cloud = (String) prefs.getPreference("cloud");
            log.debug("rain:" + rain + " cloud:" + cloud);
            // When both preferences are "off", no download happens, but the broadcast below is
            // still sent.
            if (!rain.equals("off") || !cloud.equals("off")) {
                Thread st = null;
                // Each array has one slot per frame thread, indexed by the loop counter i; the
                // join loops walk all nine slots and skip the empty ones.
                Thread rainSt[] = new Thread[9];
                Thread cloudSt[] = new Thread[9];
                StringBuilder sbuilder = new StringBuilder();
                sbuilder.append("http://pw.weatherdata.example/gp/info-tz2.php?").append(params);
                try {
                    URI address = new URI(sbuilder.toString());
                    // If this URI fails, st stays null and no rain or cloud frames are requested
                    // at all; only the background can still be fetched.
                    st = new ForecastFetchThread(getApplicationContext(), httpclient, address, null, "animation_timestamps.txt");
                    st.start();
                } catch (URISyntaxException e2) {
                    e2.printStackTrace();
                }
                // The background is cached per location id under files/l<id>. It is downloaded
                // only when that file is missing, so a size change does not refresh it. Places
                // without an id share l-1, so theirs is downloaded every time.
                path = "/l" + locID;
                File file = new File(getApplicationContext().getFilesDir() + path + "/map_background.png");
                Thread mapSt = null;
                if (!file.exists() || locID == -1) {
                    // Creates files/l<id> for the background; if the folder already exists, mkdir
                    // just returns false.
                    new File(getApplicationContext().getFilesDir() + path).mkdir();
                    sbuilder = new StringBuilder();
                    sbuilder.append("http://pw.weatherdata.example/gp/layer.php?").append(params).append("&z=");
                    sbuilder.append("4");

                    sbuilder.append("&fmt=png&w=" + w + "&h=" + h);
                    try {
                        URI address = new URI(sbuilder.toString());
                        // The background gets the per-location path as its directory argument,
                        // while the timestamps and frame fetches pass null.
                        mapSt = new ForecastFetchThread(getApplicationContext(), httpclient, address, path, "map_background.png");
                        mapSt.start();
                    } catch (URISyntaxException e2) {
                        e2.printStackTrace();
                    }
                }
                ArrayList<AnimationFrame> rainframes = null;
                ArrayList<AnimationFrame> cloudframes = null;
                // Joining here guarantees the timestamps download has finished before its file is
                // read for both frame lists.
                if (st != null) {
                    try {
                        st.join();
                        // Both lists come from the same file, with 1 selecting rain and 2
                        // selecting cloud. An interrupt leaves both null, and an IOException on
                        // the second read leaves only cloudframes null; a null list skips its
                        // loop.
                        rainframes = WeatherStorage.readAnimationFrames(this, "animation_timestamps.txt", 1);
                        cloudframes = WeatherStorage.readAnimationFrames(this, "animation_timestamps.txt", 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // One still frame is the default. Only "animation" raises the count to the
                    // whole list, so any other value, "off" included, fetches one rain frame
                    // whenever the list was read.
                    int limit = 1;

                    if (rainframes != null) {
                        if (rain.equals("animation")) {
                            limit = rainframes.size();
                        }

                        for (int i = 0; i < limit; i++) {

                            int frameIndex = i;
                            // For a single still frame whose first entry is type 1, frame 3 is
                            // used instead of frame 0 when there is one. The output file name
                            // follows frameIndex, so it becomes rain_3.png.
                            if (limit == 1 && i == 0 && rainframes.size() > 3 && rainframes.get(0).getType() == 1) {
                                frameIndex = 3;
                            }
                            // For example, a six-entry list whose first entry has type 1 fetches
                            // entry 3 as rain_3.png, while a three-entry list fetches entry 0 as
                            // rain_0.png.
                            AnimationFrame frame = rainframes.get(frameIndex);

                            String frameType = "rad";
                            // The choice uses the loop counter, not frameIndex. With seven
                            // animated frames, i from 0 to 3 requests "rad" unless the frame's
                            // type is 3, and i from 4 to 6 requests "rain"; a substituted still
                            // frame has i 0.
                            if (i > 3 || frame.getType() == 3) {
                                frameType = "rain";
                            }


                            sbuilder = new StringBuilder();
                            sbuilder.append("http://pw.weatherdata.example/gp/layer.php?").append(params).append("&z=");

                            sbuilder.append("4");
                            sbuilder.append("&fmt=png&w=" + w + "&h=" + h + "&p=" + frameType + "&t="
                                    + frame.getUtcTime());
                            try {
                                URI address = new URI(sbuilder.toString());
                                // The thread goes into slot i, but the file name uses frameIndex,
                                // so a still frame lands in slot 0 and writes rain_3.png.
                                rainSt[i] = new ForecastFetchThread(getApplicationContext(), httpclient, address, null, "rain_" + frameIndex + ".png");
                                rainSt[i].start();
                            } catch (URISyntaxException e2) {
                                e2.printStackTrace();
                            }

                        }
                    }

                    if (cloudframes != null) {
                        if (cloud.equals("animation")) {
                            limit = cloudframes.size();
                        } else {
                            // limit is shared with the rain loop, so it has to be reset; otherwise
                            // a rain count would carry over into this loop.
                            limit = 1;
                        }

                        for (int i = 0; i < limit; i++) {
                            int frameIndex = i;
                            // The same still-frame substitution as for rain, but keyed on type 2
                            // in the first entry; the file then becomes cloud_3.png.
                            if (limit == 1 && i == 0 && cloudframes.size() > 3 && cloudframes.get(0).getType() == 2) {
                                frameIndex = 3;
                            }
                            AnimationFrame frame = cloudframes.get(frameIndex);

                            String frameType = "sat";
                            // Only the loop counter decides the layer here: "sat" for i from 0 to
                            // 3, and "cloud" from i 4 on, with no check of the frame type.
                            if (i > 3) {
                                frameType = "cloud";
                            }

                            sbuilder = new StringBuilder();
                            sbuilder.append("http://pw.weatherdata.example/gp/layer.php?").append(params);

                            sbuilder.append("&z=4");
                            sbuilder.append("&fmt=png&w=" + w + "&h=" + h + "&p=" + frameType + "&t="
                                    + frame.getUtcTime());
                            try {
                                URI address = new URI(sbuilder.toString());
                                cloudSt[i] = new ForecastFetchThread(getApplicationContext(), httpclient, address, null, "cloud_" + frameIndex + ".png");
                                cloudSt[i].start();
                            } catch (URISyntaxException e2) {
                                e2.printStackTrace();
                            }

                        }
                    }
                }
                try {
                    // Every thread has already been started, so the order of these joins does not
                    // change the total wait, which is set by the slowest download.
                    if (mapSt != null) {
                        mapSt.join();
                    }

                    for (int i = 0; i < rainSt.length; i++) {
                        if (rainSt[i] != null) {
                            rainSt[i].join();
                        }
                    }
                    for (int i = 0; i < cloudSt.length; i++) {
                        if (cloudSt[i] != null) {
                            cloudSt[i].join();
                        }
                    }

                } catch (InterruptedException e) {
                    // An interrupt stops waiting for the remaining threads, and the broadcast
                    // still follows while they may still be running.
                    e.printStackTrace();
                }
            }
            // Sent whenever the location is valid, whether or not any download succeeded.
            sendBroadcast(new Intent("com.rallelix.weather.android.service.ANIMATION_UPDATE"));
        } else {
            log.error("invalid geo location");
        }

        log.debug("----- animation update: " + (System.currentTimeMillis() - startime) + " ms");

    }

}
