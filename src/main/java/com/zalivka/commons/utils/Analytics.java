package com.zalivka.commons.utils;

import android.util.Log;

/**
 * The older event tracker. Its service cannot be had here: events are logged, nothing is sent.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void initTracker() {
        Log.i(TAG, "tracker ready (log only)");
    }

    public static void event(String category, String action, String label) {
        Log.i(TAG, category + "/" + action + "/" + label);
    }

    public static void screenView(String screen) {
        Log.i(TAG, "screen " + screen);
    }
}
