/*
 * Sends connectivity broadcasts to the app and watches for the forced widget update broadcast it
 * may send in reply. That update follows only a connected network and a server that answers the
 * ping. Absent network info, lost connectivity and a stopped server each produce no update. The
 * stopped server is restarted in a finally block so later tests still have it.
 */
package com.rallelix.android.weathes.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallelix.android.weathes.AppTest;
import com.rallelix.android.weathes.Host;
import com.rallelix.android.weathes.R;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.widget.WeatherWidget1x1;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import weatherserver.WeatherServer;

public class ConnectionManagerTest extends AppTest {

    /**
     * The action of the broadcast that forces the widgets to update.
     */
    private static final String FORCED = "com.rallelix.weather.android.widget.NET_UPDATE_FORCED";

    private static Intent connectivity(NetworkInfo.State state) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A null state leaves the network info extra off entirely, which covers a change with no
        // info attached.
        if (state != null) {
            // The detailed state is taken by name from the plain state, on a Wi-Fi network
            // reported as available.
            change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
        }
        return change;
    }

    /** Sends the change and waits for the ping; true when it forced a widget update. */
    private static boolean forcesUpdate(Intent change) throws InterruptedException {
        // Old broadcasts are cleared so only those caused by this change are counted.
        shadowOf(app()).clearBroadcastIntents();
        app().sendBroadcast(change);
        // The reply can arrive after sendBroadcast returns, so the loop polls up to 20 times, 100
        // ms apart, about two seconds in all, before giving up.
        for (int i = 0; i < 20; i++) {
            Host.idle();
            for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
                if (FORCED.equals(sent.getAction())) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void aConnectedNetworkPingsTheServerAndUpdatesTheWidgets() throws Exception {
        // A 1x1 widget set to Tallinn. After the forced update settles, its station text must show
        // the place.
        int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(WeatherWidget1x1.class, R.layout.widget_init_1x1);
        LocationPreferences.setLocation(widget, TALLINN);
        assertTrue(forcesUpdate(connectivity(NetworkInfo.State.CONNECTED)));
        Host.settle();
        assertEquals("Tallinn", text(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget), R.id.widget_station));
    }

    @Test
    public void lostConnectivityMissingNetworkInfoOrAnUnreachableServerForceNothing() throws Exception {
        assertFalse(forcesUpdate(connectivity(null)));
        // A disconnected state, also flagged as no connectivity at all.
        assertFalse(forcesUpdate(connectivity(NetworkInfo.State.DISCONNECTED).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)));
        // With the server stopped, the ping fails even though the network reports as connected.
        WeatherServer.stop();
        try {
            assertFalse(forcesUpdate(connectivity(NetworkInfo.State.CONNECTED)));
        } finally {
            WeatherServer.ensureStarted();
        }
    }
}
