package com.zalivka.commons.utils;

import android.content.Context;
import android.util.Log;

/**
 * Reports of caught exceptions; here they go to the log.
 */
public class DevTools {
    private static final String TAG = "DevTools";

    public static void sendStacktrace(Context c, Throwable t) {
        Log.e(TAG, "caught in " + (c == null ? "?" : c.getClass().getSimpleName()), t);
    }
}
