/*
 * Downloads one URI on its own thread and, on an HTTP 200 reply, writes the body into the app's
 * files directory or a named subfolder of it. Files ending in .png go through
 * WeatherStorage.storeImage and all others through storeFile. Errors are logged and never thrown,
 * so a caller that starts and joins the thread learns of success only from the file being on disk.
 */
package com.rallelix.android.weathes.service;

import android.content.Context;

import com.rallelix.android.weathes.WeatherStorage;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ForecastFetchThread extends Thread {

    private static TagLogger logger = FileLogger.getLogger(ForecastFetchThread.class.getSimpleName());

    private final DefaultHttpClient client;
    private final HttpGet request;
    private String folderName = null;
    private String fileName = null;
    private Context context = null;

    /**
     * The GET request is built once here, so each instance issues a single request; ctx supplies
     * the files directory, and a non-null folder names a subdirectory under it.
     */
    public ForecastFetchThread(final Context ctx, final DefaultHttpClient client, final URI uri, final String folder, final String file) {

        this.client = client;
        this.request = new HttpGet(uri);
        this.folderName = folder;
        this.fileName = file;
        this.context = ctx;
    }

    @Override
    public void run() {
        logger.debug("GET " + request.getURI());
        InputStream responseIn = null;
        try {
            // Runs synchronously on this thread; run() has no return value, so the outcome is only
            // a written file or a log line.
            HttpResponse response = client.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                responseIn = entity.getContent();
                if (responseIn != null) {
                    // A null folder writes straight into the files directory; otherwise the
                    // subfolder is created first if missing, and the result of mkdir is not
                    // checked.
                    if (folderName != null) {

                        final File folder = new File(context.getFilesDir().getAbsolutePath(), folderName);
                        if (!folder.exists()) {
                            folder.mkdir();
                        }

                        // The suffix alone picks the store routine: "x.png" goes to storeImage,
                        // while a name such as "latest_observations.txt" goes to storeFile.
                        if (fileName.endsWith(".png")) {
                            WeatherStorage.storeImage(folder, responseIn, fileName);
                        } else {
                            WeatherStorage.storeFile(folder, responseIn, fileName);
                        }
                    } else {
                        if (fileName.endsWith(".png")) {
                            WeatherStorage.storeImage(context.getFilesDir(), responseIn, fileName);
                        } else {
                            WeatherStorage.storeFile(context.getFilesDir(), responseIn, fileName);
                        }
                    }
                }
            } else {
                // This is thrown so that a non-200 reply goes through the same logging path as I/O
                // errors; the abort gives the unread reply's connection back to the shared client.
                request.abort();
                throw new IOException("HTTP status: " + Integer.toString(statusCode));
            }
        } catch (IOException e) {
            // When the exception carries an HTTP status code, only that code is logged.
            if (e instanceof HttpResponseException) {
                HttpResponseException httpError = (HttpResponseException) e;
                logger.error("Error response code: " + httpError.getStatusCode());
            } else {
                logger.error("error: " + e);
            }
        } catch (RuntimeException e) {
            // Aborting releases the connection when an unchecked error escapes partway through the
            // transfer.
            request.abort();
            logger.error("error: " + e);
        } finally {
            // The stream is still null when the request failed or the status was not 200; the
            // catch-all also absorbs the resulting exception, so nothing leaves run().
            try {
                responseIn.close();
            } catch (Exception ignore) {
            }
        }
    }
}
