package com.rallelix.android.weathes;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part of running the app in Robolectric, as Android would do it: started services are
 * run and the main looper is idled so that their broadcasts arrive. No app logic lives here.
 */
public final class Host {

    private Host() {
    }

    /**
     * Runs every service the app has started, and those they start in turn, delivering what they
     * broadcast, until nothing is left to do.
     */
    public static void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first delivers work posted before any service started, and that work may itself
        // start services.
        idle();
        // A service may start others, so the loop drains the queue until it is empty after an
        // idle.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            runService(intent);
            idle();
        }
    }

    /**
     * The device's location fix, given by every enabled provider.
     */
    public static void giveFix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers get a fix; with none enabled, no location is given at all.
        for (String provider : lm.getProviders(true)) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
        }
        // Idling runs whatever was posted to the main looper in response to the fixes.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An IntentService handles the intent on the calling thread, as its worker thread would, and
     * is then destroyed.
     */
    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) {
        try {
            // Only explicit intents work here: getComponent is null for an implicit one, which
            // throws NullPointerException.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentServiceController<? extends IntentService> controller =
                        Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create();
                // onHandleIntent is protected, so it is reached by reflection; invoking it still
                // runs the subclass's override.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                // Other services get one start command, with flags 0 and start id 1, and are then
                // destroyed.
                Robolectric.buildService(type, intent).create().startCommand(0, 1).destroy();
            }
        } catch (ReflectiveOperationException e) {
            // A service class that cannot be loaded or called fails the whole run.
            throw new IllegalStateException("cannot run " + intent, e);
        }
    }
}
