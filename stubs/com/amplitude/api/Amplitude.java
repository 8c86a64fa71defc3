// Stand-in for the Amplitude analytics SDK, which cannot be had here: events go to the log only.
package com.amplitude.api;

import android.util.Log;

public class Amplitude {
    private static final Amplitude sInstance = new Amplitude();

    public static Amplitude getInstance() {
        return sInstance;
    }

    public void logEvent(String event) {
        Log.i("Amplitude", event);
    }
}
