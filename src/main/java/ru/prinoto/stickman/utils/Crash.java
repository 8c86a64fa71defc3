package ru.prinoto.stickman.utils;

import android.content.Context;
import android.util.Log;

/**
 * Crash reporting. Reports go to the log; until the user allows reporting they are marked so.
 */
public class Crash {

    private static final String TAG = "Crash";
    private static boolean sEnabled = false;

    public static void initCrashReporting(Context ctx) {
        sEnabled = true;
    }

    public static void report(Throwable t) {
        Log.e(TAG, sEnabled ? "reported" : "not reported (reporting is off)", t);
    }
}
