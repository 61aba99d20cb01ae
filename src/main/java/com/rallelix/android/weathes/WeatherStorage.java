/*
 * Static helpers for the weather screens. They read cached forecast, observation and animation
 * files from storage, download over one shared HTTP client and write response bodies to disk, keep
 * a short location history, and format temperatures, units and dates by the user's measure
 * preference. The observation, forecast and animation readers each read and discard the first line
 * before parsing. fetchStream returns a stream that storeFile and storeImage accept and close. The
 * HTTP client is built once and kept in AppState, so every caller shares its connection pool. The
 * unit helpers all depend on getMeasureIndex.
 */
package com.rallelix.android.weathes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.rallelix.android.weathes.animation.AnimationFrame;
import com.rallelix.android.weathes.forecast.DailyForecast;
import com.rallelix.android.weathes.forecast.HourlyForecast;
import com.rallelix.android.weathes.forecast.LatestObservations;
import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.location.SavedLocation;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.preference.PreferenceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class WeatherStorage {

    private static TagLogger log = FileLogger.getLogger(WeatherStorage.class.getSimpleName());

    /**
     * Returns null when the file is missing or has fewer than two lines. Otherwise only the second
     * line is parsed; the first is read and discarded, and any later lines are ignored.
     */
    public static LatestObservations readLatestObservations(File dir, String fileName) throws IOException {

        LatestObservations latestObservations = null;

        File f = new File(dir, fileName);
        log.debug("Read latest observations from file: " + f.getAbsolutePath() + " exists:" + f.exists());
        if (f.exists()) {

            FileReader fReader = new FileReader(f);
            BufferedReader bReader = new BufferedReader(fReader);

            String line = bReader.readLine();
            if (line == null) {
                bReader.close();
                fReader.close();
                return latestObservations;
            }

            line = bReader.readLine();
            if (line == null) {
                bReader.close();
                fReader.close();
                return latestObservations;
            }
            // Both readers are closed before parsing, so an exception from parse cannot leave the
            // file open.
            bReader.close();
            fReader.close();
            log.error(line);
            latestObservations = LatestObservations.parse(line);
        }
        return latestObservations;
    }

    /**
     * Two empty cases differ here: a missing file gives null, while an existing file with no lines
     * gives an empty list. The first line is skipped and each later line becomes one
     * DailyForecast. Lines that parse to null are logged and dropped, so the list can be shorter
     * than the file.
     */
    public static ArrayList<DailyForecast> readDailyForecast(File dir, String fileName) throws IOException {
        log.debug("readDailyForecast");
        ArrayList<DailyForecast> dailyForecast = null;
        DailyForecast forecast = null;
        String line = null;

        File f = new File(dir, fileName);
        if (f.exists()) {
            FileReader fReader = new FileReader(f);
            BufferedReader bReader = new BufferedReader(fReader);


            line = bReader.readLine();
            dailyForecast = new ArrayList<DailyForecast>();
            if (line == null) {
                bReader.close();
                fReader.close();
                return dailyForecast;
            }

            do {
                line = bReader.readLine();
                if (line == null) {
                    // In a do-while, continue jumps straight to the loop test. That test is false
                    // here because line is null, so this ends the loop at end of file.
                    continue;
                }
                log.error(line);
                forecast = DailyForecast.parse(line);
                if (forecast == null) {
                    log.error("Could not parse daily forecast line: '" + line + "'");
                } else {
                    dailyForecast.add(forecast);
                }
            } while (line != null);

            bReader.close();
            fReader.close();
        }

        return dailyForecast;
    }

    /**
     * The file is not checked for existence, so a missing file makes the FileReader constructor
     * throw FileNotFoundException to the caller. An empty file, or any animationType other than 1
     * or 2, returns null.
     */
    public static ArrayList<AnimationFrame> readAnimationFrames(Context context, String fileName, int animationType) throws IOException {

        ArrayList<AnimationFrame> animationFrames = null;
        ArrayList<AnimationFrame> rainForecastFrames = null;
        String line;

        File dir = context.getFilesDir();
        File f = new File(dir, fileName);
        FileReader fReader = new FileReader(f);
        BufferedReader bReader = new BufferedReader(fReader);

        // This first line is discarded, so a prefixed line placed first in the file is never
        // matched.
        line = bReader.readLine();
        if (line == null) {
            bReader.close();
            fReader.close();
            return animationFrames;
        }

        // animation type 2 reads the cloud line, type 1 the rain lines
        do {
            line = bReader.readLine();
            // substring(9) removes the nine-character cloudsat: prefix. If several cloudsat lines
            // exist, the last one read replaces the earlier results.
            if (animationType == 2 &&
                    line != null && line.startsWith("cloudsat:")) {
                animationFrames = AnimationFrame.parse(2, line.substring(9));
                if (animationFrames == null) {
                    log.error("Could not parse cloudsat animation line: '" + line + "'");
                }
            }
            // For rain, rainrad: lines go to animationFrames, parsed with first argument 1 after
            // the eight-character prefix. rain: lines go to rainForecastFrames, parsed with first
            // argument 3 after the five-character prefix. A rainrad: line never matches the rain:
            // test, because its fifth character is r, not a colon.
            if (animationType == 1) {
                if (line != null && line.startsWith("rain:")) {
                    rainForecastFrames = AnimationFrame.parse(3, line.substring(5));
                    if (rainForecastFrames == null) {
                        log.error("Could not parse rain animation line: '" + line + "'");
                    }
                }
                if (line != null && line.startsWith("rainrad:")) {
                    animationFrames = AnimationFrame.parse(1, line.substring(8));
                    if (animationFrames == null) {
                        log.error("Could not parse rainrad animation line: '" + line + "'");
                    }
                }
            }
        } while (line != null);
        // The rain forecast frames are used only as a fallback when animationFrames is still null.
        // For example, a file with a rain: line but no rainrad: line returns the rain frames, and
        // so does a rainrad line that failed to parse.
        if (animationFrames == null && animationType == 1) {
            animationFrames = rainForecastFrames;
        }

        bReader.close();
        fReader.close();
        return animationFrames;
    }

    /**
     * Same shape as readDailyForecast, but the file is resolved in the app's files directory. A
     * missing file gives null and an empty file gives an empty list. The first line is skipped,
     * and unparsable lines are logged and dropped.
     */
    public static ArrayList<HourlyForecast> readHourlyForecast(Context context, String fileName) throws IOException {
        log.debug("readHourlyForecast");
        ArrayList<HourlyForecast> hourlyForecast = null;
        HourlyForecast forecast = null;
        String line = null;

        File dir = context.getFilesDir();
        File f = new File(dir, fileName);
        if (f.exists()) {
            FileReader fReader = new FileReader(f);
            BufferedReader bReader = new BufferedReader(fReader);

            line = bReader.readLine();
            hourlyForecast = new ArrayList<HourlyForecast>();
            if (line == null) {
                bReader.close();
                fReader.close();
                return hourlyForecast;
            }

            do {
                line = bReader.readLine();
                if (line == null) {
                    continue;
                }
                forecast = HourlyForecast.parse(line);
                if (forecast == null) {
                    log.error("Could not parse hourly forecast line: '" + line + "'");
                } else {
                    hourlyForecast.add(forecast);
                }
            } while (line != null);

            bReader.close();
            fReader.close();
        }

        return hourlyForecast;
    }

    /**
     * Expects at least 14 leading digits laid out as year (4), month, day, hour, minute and second
     * (2 each); characters past the fourteenth are ignored. Shorter or non-numeric input returns
     * the literal text Invalid date, not null or an exception.
     */
    public static String formatDate(Context context, String format, String date) {
        if (date.length() >= 14) {
            try {
                int year = Integer.parseInt(date.substring(0, 4));
                int month = Integer.parseInt(date.substring(4, 6));
                int day = Integer.parseInt(date.substring(6, 8));
                int hour = Integer.parseInt(date.substring(8, 10));
                int minute = Integer.parseInt(date.substring(10, 12));
                int second = Integer.parseInt(date.substring(12, 14));

                // Date's constructor takes years since 1900 and a zero-based month, so a year
                // field y becomes y - 1900 and month 01 becomes 0. It is lenient, so an
                // out-of-range field such as month 13 rolls into the following year instead of
                // failing.
                Date dateObj = new Date(year - 1900, month - 1, day, hour, minute, second);

                // The pattern is rendered in the current configuration locale, so month and day
                // names follow the device language.
                Locale locale = context.getResources().getConfiguration().locale;
                java.text.DateFormat dateFormat = new SimpleDateFormat(format, locale);
                return dateFormat.format(dateObj);

            } catch (NumberFormatException e) {
                log.debug("Invalid date: " + date);
            }
        }
        return "Invalid date";
    }

    /**
     * Uses the same 14-digit layout as formatDate but returns the Date itself. The result is null
     * when the input is shorter than 14 characters or not numeric. The fields are interpreted in
     * the default time zone.
     */
    public static Date parseDate(String str) {
        Date date = null;
        if (str.length() >= 14) {
            try {
                int year = Integer.parseInt(str.substring(0, 4)) - 1900;
                int month = Integer.parseInt(str.substring(4, 6)) - 1;
                int day = Integer.parseInt(str.substring(6, 8));
                int hour = Integer.parseInt(str.substring(8, 10));
                int minute = Integer.parseInt(str.substring(10, 12));
                int second = Integer.parseInt(str.substring(12, 14));

                date = new Date(year, month, day, hour, minute, second);
            } catch (NumberFormatException e) {
                // unparsable date: return null
            }
        }
        return date;
    }

    /**
     * Any non-200 status aborts the request, which gives its connection back, and becomes an
     * IOException. Checked exceptions are rethrown through sneakyThrow, so callers still receive
     * the IOException. The caller owns the returned stream and must close it.
     */
    public static InputStream fetchStream(HttpClient httpClient, String url) throws IOException, URISyntaxException {
        // A malformed URL makes new URI throw URISyntaxException, which also leaves through the
        // catch-all unchanged.
        try {
            log.debug("GET " + url);
            URI uri = new URI(url);
            HttpGet tempGet = new HttpGet(uri);  //Instantiate a GET HTTP method

            HttpResponse response;
            HttpEntity hEntity;

            // Network failures surface here as IOException and pass through the catch-all
            // unchanged, like the status error below.
            response = httpClient.execute(tempGet);
            int status = response.getStatusLine().getStatusCode();

            if (status != HttpStatus.SC_OK) {
                tempGet.abort();
                throw new IOException("HTTP status: " + Integer.toString(status));
            }


            hEntity = response.getEntity();
            InputStream in = hEntity.getContent();

            // The response holds its pooled connection until this stream has been read to the end
            // or closed.
            return in;

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Copies one byte at a time until read returns -1, replacing any existing file of that name.
     * Both streams are then closed, so the caller must not reuse the input.
     */
    public static void storeFile(File dir, InputStream in, String fileName) throws IOException {

        File f = new File(dir, fileName);
        FileOutputStream out = new FileOutputStream(f);
        while (true) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            out.write(b);
        }
        in.close();
        out.close();
        log.debug("Stored file: " + f.getAbsolutePath());
    }

    /**
     * Below API level 9, the bytes are copied unchanged through a 1024-byte buffer. From level 9
     * on, the data is decoded to a Bitmap and written as PNG, so the stored file is PNG whatever
     * the source format was. The input stream is closed on both paths.
     */
    public static void storeImage(File dir, InputStream in, String fileName) throws IOException {
        File f = new File(dir, fileName);
        FileOutputStream out = new FileOutputStream(f);
        if (Build.VERSION.SDK_INT < 9) {
            // Fallback method: write raw bytes as data stream:
            byte[] buf = new byte[1024];
            while (true) {
                int read = in.read(buf);
                // A read of 0 bytes is treated the same as end of stream, which read(byte[])
                // reports as -1.
                if (read <= 0) {
                    break;
                }
                out.write(buf, 0, read);
            }

        } else {
            // Decode the source image and re-encode it as PNG:
            Bitmap image = BitmapFactory.decodeStream(in);
            // PNG is lossless, so the quality of 100 has no effect. recycle frees the pixel memory
            // at once because the bitmap is not used again.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            image.recycle();
        }
        in.close();
        out.close();
        log.debug("Stored image: " + f.getAbsolutePath());
    }

    /**
     * Returns the client already held by AppState when there is one. Only the first call builds a
     * client, and it stores that client back so later calls reuse the same connection pool.
     */
    public static DefaultHttpClient createHttpClient() {
        // Get application-level HTTP client object, as a shared resource to all Activities
        DefaultHttpClient httpClient = AppState.getInstance().getHttpClient();
        if (httpClient == null) {
            // Create a new application-level HTTP client object:
            HttpParams params = new BasicHttpParams();
            // -Set HTTP protocol version, charset and expect-continue handling:
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            // With expect-continue off, request bodies are sent at once instead of after waiting
            // for a 100 Continue reply.
            params.setBooleanParameter("http.protocol.expect-continue", false);
            // -Set timeouts:
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            ConnManagerParams.setTimeout(params, 10000);
            // -Set connections pool parameters:
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(24));
            ConnManagerParams.setMaxTotalConnections(params, 24);
            // -Set schema registry:
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
            sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry.register(new Scheme("https", sslFactory, 443));


            // -Instantiate connection manager:
            ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, schemeRegistry);

            // -Instantiate HTTP client:
            httpClient = new DefaultHttpClient(connManager, params);
            // Save the client object as application-level resource:
            AppState.getInstance().setHttpClient(httpClient);
        }
        return httpClient;
    }

    /**
     * Reads at most maxCount lines. A line that fails to parse is skipped but still counts toward
     * maxCount, so with maxCount 5 and one bad line among the first five, four locations come
     * back. A missing file quietly returns an empty list. Other IO errors are logged and return
     * whatever was read before the failure.
     */
    public static ArrayList<SavedLocation> readLocationHistory(Context context, String locationFileName, int maxCount) {
        ArrayList<SavedLocation> locationList = new ArrayList<SavedLocation>();
        try {
            File dir = context.getFilesDir();
            File f = new File(dir, locationFileName);
            FileReader fReader = new FileReader(f);
            BufferedReader bReader = new BufferedReader(fReader);
            for (int i = 0; i < maxCount; i++) {
                String line = bReader.readLine();
                if (line == null) {
                    break;
                }
                SavedLocation l = SavedLocation.parse(line);
                if (l != null) {
                    locationList.add(l);
                } else {
                    // ignore this location
                    log.warning("readLocationHistory: invalid line: '" + line + "'");
                }
            }
            bReader.close();

        } catch (IOException e) {
            if (!(e instanceof FileNotFoundException)) {
                log.warning("readLocationHistory", e);
            }
        }
        return locationList;
    }

    /**
     * Writes one parcel string per line, taking at most maxCount entries from the front of the
     * list and replacing the whole file. If the file cannot be opened, the error is logged, not
     * thrown.
     */
    public static void writeLocationHistory(Context context, String locationFileName, ArrayList<SavedLocation> locationList, int maxCount) {
        try {
            File dir = context.getFilesDir();
            File f = new File(dir, locationFileName);
            PrintWriter out = new PrintWriter(f);
            for (int i = 0; i < locationList.size() && i < maxCount; i++) {
                out.println(locationList.get(i).toParcelString());
            }
            out.close();

        } catch (IOException e) {
            log.warning("writeLocationHistory", e);
        }
    }

    /**
     * ArrayList.remove(Object) drops only the first element that SavedLocation.equals matches.
     * With no match nothing is removed, so inserting at index 0 makes the list one longer.
     */
    public static void moveLocationToFront(ArrayList<SavedLocation> locationList, LocationParcelable l) {
        SavedLocation sl = new SavedLocation(l);
        locationList.remove(sl);
        locationList.add(0, sl);
    }

    /**
     * Sets the location as active in preferences, then records it first in a five-entry history.
     * With five saved entries and a new location, the list holds six in memory and the write keeps
     * the first five, so the oldest entry drops out. Choosing a location that is already saved
     * just moves it to the front.
     */
    public static void setLocation(Context context, LocationParcelable location) {
        log.debug("setLocation: " + location.toString());
        LocationPreferences.setActiveLocation(location);

        ArrayList<SavedLocation> locationList = readLocationHistory(context, "location_history.txt", 5);
        moveLocationToFront(locationList, location);
        writeLocationHistory(context, "location_history.txt", locationList, 5);
    }

    /**
     * Sends a broadcast with only this custom action and no extras.
     */
    public static void notifyWidgetNetForced(Context context) {
        log.debug("notifyWidgetNetForced");
        Intent intent = new Intent("com.rallelix.weather.android.widget.NET_UPDATE_FORCED");
        context.sendBroadcast(intent);
    }

    /**
     * A plus sign is added only for positive values when the measure index is not 3. For example,
     * 5 gives +5°C at index 1 but 5°F at index 3. Zero gets no sign, and negative values keep the
     * minus from Integer.toString.
     */
    public static String formatSignedTemperature(Context context, int temp) {
        StringBuilder sb = new StringBuilder();

        int measure = WeatherStorage.getMeasureIndex(context);

        if (temp > 0 && measure != 3) {
            sb.append('+');
        }
        sb.append(Integer.toString(temp)).append(getTemperatureUnit(context));
        return new String(sb);
    }

    public static String intToString(int value) {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(value));
        return new String(sb);
    }

    public static String formatTemperatureWithUnit(Context context, int temp) {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(temp)).append(getTemperatureUnit(context));
        return new String(sb);
    }

    /**
     * Builds the query fragment from the stored measure value, or from the defaultUnits string
     * resource when nothing is stored. A stored value v gives measure=v.
     */
    public static String getMeasureParam(Context context) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        String measure = (String) prefStore.getPreference("measure");
        if (measure == null) {
            measure = context.getString(R.string.defaultUnits);
            return new StringBuilder("measure=").append(measure).toString();
        } else {
            return new StringBuilder("measure=").append(measure).toString();
        }
    }

    /**
     * Linear search using equals; returns the first matching index, or -1 when s is absent.
     */
    public static int indexOfString(String s, String[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (s.equals(arr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When a preference is stored, returns its position in preference_measure_values, which is -1
     * if the string is not in that array. Otherwise it parses the defaultUnitsIndex resource and
     * falls back to 0 if that is not a number. Index 3 is the only value that selects °F and inHg.
     */
    public static int getMeasureIndex(Context context) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context);
        String measure = (String) prefStore.getPreference("measure");
        if (measure != null) {
            String[] measureValues = context.getResources().getStringArray(R.array.preference_measure_values);
            return indexOfString(measure, measureValues);
        } else {
            String measureIndex = context.getString(R.string.defaultUnitsIndex);
            int iMeasureIndex;
            try {
                iMeasureIndex = Integer.parseInt(measureIndex);
            } catch (NumberFormatException e) {
                iMeasureIndex = 0;
            }
            return iMeasureIndex;
        }
    }

    /**
     * Only index 3 gives Fahrenheit; every other value, -1 included, gives Celsius.
     */
    public static String getTemperatureUnit(Context context) {
        int measure = getMeasureIndex(context);
        return (measure == 3) ? "°F" : "°C";
    }

    /**
     * Tests the raw stored preference for us, ignoring case, rather than the measure index. A
     * missing preference therefore falls through to the sign test: blue below zero, red for zero
     * and above.
     */
    public static int getTemperatureColor(int temperature) {
        String preference = (String) PreferenceStore.getInstance(RallelixWeatherApplication.getAppContext()).getPreference("measure");
        if ("us".equalsIgnoreCase(preference)) {
            return RallelixWeatherApplication.getAppContext().getResources().getColor(R.color.temperature_black);
        } else if (temperature < 0) {
            return RallelixWeatherApplication.getAppContext().getResources().getColor(R.color.temperature_blue);
        } else {
            return RallelixWeatherApplication.getAppContext().getResources().getColor(R.color.temperature_red);
        }

    }

    /**
     * Same us test as getTemperatureColor but without the sign check, so the result is only black
     * or red.
     */
    public static int getDefaultTemperatureColor() {
        String preference = (String) PreferenceStore.getInstance(RallelixWeatherApplication.getAppContext()).getPreference("measure");
        if ("us".equalsIgnoreCase(preference)) {
            return RallelixWeatherApplication.getAppContext().getResources().getColor(R.color.temperature_black);
        } else {
            return RallelixWeatherApplication.getAppContext().getResources().getColor(R.color.temperature_red);
        }
    }

    /**
     * Indexes 2 and 3 both give mph. Any other value, such as -1 for an unrecognised stored
     * preference, gives an empty string.
     */
    public static String getWindUnit(Context context) {
        int measure = getMeasureIndex(context);
        switch (measure) {
            case 0:
                return context.getString(R.string.unit_mps);
            case 1:
                return context.getString(R.string.unit_kmh);
            case 2:
                return context.getString(R.string.unit_mph);
            case 3:
                return context.getString(R.string.unit_mph);
            default:
                break;
        }
        return "";
    }

    /**
     * Only index 3 gives inHg; indexes 0 to 2 give hPa and any other value gives an empty string.
     */
    public static String getPressureUnit(Context context) {
        int measure = getMeasureIndex(context);
        switch (measure) {
            case 0:
                return context.getString(R.string.unit_hpa);
            case 1:
                return context.getString(R.string.unit_hpa);
            case 2:
                return context.getString(R.string.unit_hpa);
            case 3:
                return context.getString(R.string.unit_inhg);
            default:
                break;
        }
        return "";
    }

    /**
     * Indexes 0 and 1 give millimetres, 2 and 3 give inches, and any other value gives an empty
     * string.
     */
    public static String getPrecipUnit(Context context) {
        int measure = getMeasureIndex(context);
        switch (measure) {
            case 0:
                return context.getString(R.string.unit_mm);
            case 1:
                return context.getString(R.string.unit_mm);
            case 2:
                return context.getString(R.string.unit_inch);
            case 3:
                return context.getString(R.string.unit_inch);
            default:
                break;
        }
        return "";
    }

    /**
     * Removes the cached observation, forecast and animation-timestamp files, plus rain_0.png to
     * rain_8.png and cloud_0.png to cloud_8.png. The location history file is kept, and failed
     * deletes are ignored.
     */
    public static void deleteFiles(Context context) {
        log.debug("deleteFiles");

        File dir = context.getFilesDir();
        File f = new File(dir, "latest_observations.txt");
        if (f.exists()) {
            f.delete();
        }
        File hFile = new File(dir, "hourly_forecast.txt");
        if (hFile.exists()) {
            hFile.delete();
        }
        File dFile = new File(dir, "daily_forecast.txt");
        if (dFile.exists()) {
            dFile.delete();
        }
        File aFile = new File(dir, "animation_timestamps.txt");
        if (aFile.exists()) {
            aFile.delete();
        }
        for (int i = 0; i < 9; i++) {
            f = new File(dir, "rain_" + i + ".png");
            if (f.exists()) {
                f.delete();
            }
            f = new File(dir, "cloud_" + i + ".png");
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Picks a row background by position, returning either a drawable or a colour resource id. A
     * one-row list gets the single-row drawable. Otherwise the first row gets the top drawable,
     * the last row the bottom drawable, and rows in between a plain colour. With listSize 3,
     * positions 0, 1 and 2 give top, colour and bottom. The listSize test runs first so a lone row
     * is not styled as a top row.
     */
    public static int getTransientBackground(int pos, int listSize) {
        if (listSize == 1) {
            return R.drawable.search_list_transient_bg;
        }
        if (pos == 0) {
            return R.drawable.top_transient_bg;
        }
        if (pos == listSize - 1) {
            return R.drawable.bottom_transient_bg;
        }
        return R.color.bkg_lightgrey;
    }

    public static boolean isLatestObservationsStale(Context context) {
        File dir = context.getFilesDir();
        File file = new File(dir, "latest_observations.txt");
        return isFileStale(file);
    }

    /**
     * A file is stale only if it exists and was last modified more than 90 minutes ago (90 * 60 *
     * 1000 = 5,400,000 ms). A missing file is reported as not stale.
     */
    public static boolean isFileStale(File file) {
        long time = System.currentTimeMillis();
        if (file.exists()) {
            long modTime = file.lastModified();
            return time - modTime > (90 * 60 * 1000);
        }
        return false;
    }

    /**
     * Falls back to unknown when the secure setting is null. The result is then URI-encoded so it
     * can be placed in a URL.
     */
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (id == null) {
            id = "unknown";
        }
        id = Uri.encode(id);

        return id;
    }

    /**
     * Replaces every ++ in url with the two-digit month of athensDate. getMonth is zero-based, so
     * month index 2 becomes 03. A url without ++ is returned unchanged.
     */
    public static String fillMonth(Date athensDate, String url) {
        if (url.indexOf("++") >= 0) {
            String month = Integer.toString(athensDate.getMonth() + 1);
            if (month.length() < 2) {
                month = "0" + month;
            }
            url = url.replace("++", month);
        }
        return url;
    }

    /**
     * Compares year, month and day of month as Date's getters report them in the default time
     * zone, so the time of day is ignored.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        return date1.getYear() == date2.getYear() && date1.getMonth() == date2.getMonth() && date1.getDate() == date2.getDate();
    }

    /**
     * country_codes and country_names must be parallel arrays in the same order. An unknown code
     * is returned as given.
     */
    public static String getCountryName(String countryCode) {
        Resources res = RallelixWeatherApplication.getAppContext().getResources();
        String[] codes = res.getStringArray(R.array.country_codes);
        String[] names = res.getStringArray(R.array.country_names);
        int index = indexOfString(countryCode, codes);
        if (index >= 0) {
            return names[index];
        }
        return countryCode;
    }

    /**
     * Maps the display width onto three fixed sizes instead of returning the real size: up to 240
     * gives 240x300, up to 320 gives 320x400, and anything wider gives 400x600. A width of 300
     * therefore yields 320x400. The display height is not read.
     */
    public static Point getScreenSize() {
        // retrieve screen width
        WindowManager wm =
                (WindowManager) RallelixWeatherApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        Point screenSize;
        if (screenWidth <= 240) {
            screenSize = new Point(240, 300);
        } else if (screenWidth <= 320) {
            screenSize = new Point(320, 400);
        } else {
            screenSize = new Point(400, 600);
        }
        return screenSize;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and is never checked at runtime, so the original throwable
        // propagates as is. The method never returns; its RuntimeException return type only lets
        // callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
