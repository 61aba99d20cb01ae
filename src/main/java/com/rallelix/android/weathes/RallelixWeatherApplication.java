package com.rallelix.android.weathes;

import android.app.Application;
import android.content.Context;

/**
 * The application object. Its instance serves code that has no context of its own.
 */
public class RallelixWeatherApplication extends Application {

    private static RallelixWeatherApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getInstance, getContext and getAppContext all return null.
        instance = this;
        // Every screen reads the tracker, which is null until this has run.
        AppState.getInstance().initAnalytics(this);
    }

    public static RallelixWeatherApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }
}
