package com.rallelix.android.weathes.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallelix.android.weathes.RallelixWeatherApplication;

/**
 * Network state checks.
 */
public class NetworkUtils {

    /**
     * True when the active network is connected; false when there is none.
     */
    public static boolean isConnected() {
        // getAppContext is null before the application's onCreate has run, so calling this earlier
        // throws NullPointerException.
        ConnectivityManager cm = (ConnectivityManager) RallelixWeatherApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
