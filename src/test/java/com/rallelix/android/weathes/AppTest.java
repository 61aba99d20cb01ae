/*
 * Gives each screen test the same starting point: a running weather server for the class, a fresh
 * process state before each test, two fixed places, and short static helpers. The helpers reach
 * the application, its preference store, files in its files directory and the text of views. The
 * @Before reset runs ahead of every test method, so it has always run before a subclass touches
 * PreferenceStore or LocationPreferences.
 */
package com.rallelix.android.weathes;

import android.app.Activity;
import android.app.Application;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelix.android.weathes.location.LocationParcelable;
import com.rallelix.android.weathes.preference.LocationPreferences;
import com.rallelix.android.weathes.preference.PreferenceStore;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import weatherserver.WeatherServer;

/**
 * Runs each test as a fresh start of the app's process against the stand-in weather server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Fixed places shared by the subclasses, which compare their names with titles, rows and
     * stored files.
     */
    protected static final LocationParcelable HELSINKI = new LocationParcelable(1001, "Helsinki", "FI", 60.1699, 24.9384, 1);
    protected static final LocationParcelable TALLINN = new LocationParcelable(3001, "Tallinn", "EE", 59.437, 24.7536, 1);

    @BeforeClass
    public static void startServer() throws IOException {
        WeatherServer.ensureStarted();
    }

    /** Statics outlive a test in Robolectric; a new process starts without them. */
    @Before
    public void newProcess() {
        // Clearing the cached store makes the next getInstance build a new one from this test's
        // application, so no preference set in an earlier test carries over.
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        // A new empty SparseArray replaces the int-keyed map of places that an earlier test may
        // have filled.
        ReflectionHelpers.setStaticField(LocationPreferences.class, "locations", new SparseArray());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static PreferenceStore prefs() {
        return PreferenceStore.getInstance(app());
    }

    protected static File file(String name) {
        return new File(app().getFilesDir(), name);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The view the activity's content is set to. */
    protected static View content(Activity activity) {
        // android.R.id.content is the frame that setContentView fills, so its first child is the
        // screen's root view, such as the lone TextView of the fetching or no-data states.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
