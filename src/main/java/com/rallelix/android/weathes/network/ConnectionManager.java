/*
 * Listens for connectivity broadcasts and, when a network reports itself connected, starts a
 * server ping on a new thread. The receiver and its ping tasks share the pinging flag: the task
 * raises it while it runs, and a connect broadcast that finds it raised starts no further ping.
 */
package com.rallelix.android.weathes.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Network state monitor
 */
public class ConnectionManager extends BroadcastReceiver {

	private static TagLogger log = FileLogger.getLogger(ConnectionManager.class.getSimpleName());

    /**
     * Written by ServerPingTask from its own thread and read here on the receiver thread; volatile
     * makes those writes visible across threads.
     */
    volatile boolean pinging;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        log.error("ConnectivityActionReceiver onReceive action: " + action);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            final boolean noConnectivity =
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // A lost connection or a null NetworkInfo is only logged; a network that is present
            // but not yet connected is passed over silently.
            if (!noConnectivity) {

                NetworkInfo infos = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (infos != null) {
                    if (infos.isConnected()) {

	                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                    Date connectedTime = new Date();

	                    log.debug(infos.getTypeName() + " connection established - timestamp: "
			                    + sdf.format(connectedTime));

                        // The flag is checked here but raised by the task itself, so it only
                        // blocks pings once a started task has begun running.
                        if (!pinging) {
	                        new Thread(new ServerPingTask(this)).start();
                        }
                    }
                } else {
                    log.warning("Network info is null!");
                }
            } else {
                log.warning("Connectivity lost!");
            }
        }
    }
}
