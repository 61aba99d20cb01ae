/*
 * Holds one lazily created, process-wide instance that getInstance returns on every call. The
 * instance keeps a locale, the shared HTTP client and the tracker object in analyticsTracker. The
 * client stays null until setHttpClient is called, and getTracker returns null until initAnalytics
 * has run.
 */
package com.rallelix.android.weathes;

import android.content.Context;

import java.util.Locale;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Utility for storing application-level shared resources.
 */
public class AppState {

	private Locale locale;
    private DefaultHttpClient httpClient;
    private com.google.a.a.a.g analyticsTracker;


	private static AppState inst;
	
	public static AppState getInstance() {
		if (inst == null) {
			inst = new AppState();
		}
		return inst;
	}
	
	private AppState() {
	}

    public void updateLocale(Context context) { 
        locale = context.getResources().getConfiguration().locale;
    } 


    public void initAnalytics(Context context) {
        // Analytics tracker init
        analyticsTracker = com.google.a.a.a.g.a();
        analyticsTracker.a("UA-XXXXXX-X", 60, context);
    }

    public com.google.a.a.a.g getTracker() {
        return analyticsTracker;
    }

    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(DefaultHttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
