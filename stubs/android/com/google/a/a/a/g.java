/*
 * Stand-in for the analytics SDK's tracker, which is not served, under the name the app calls it
 * by. It takes the calls and records nothing.
 */
package com.google.a.a.a;

import android.content.Context;

public class g {

    private static g instance;

    public static g a() {
        if (instance == null) {
            instance = new g();
        }
        return instance;
    }

    public void a(String accountId, int dispatchPeriodSeconds, Context context) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void b() {
    }

    public void d() {
    }
}
