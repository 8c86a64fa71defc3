/*
 * Forwards named events to the Amplitude instance and keeps a few user properties as flags and
 * counters in the default shared preferences, under the "analytics2." prefix. init stores the
 * application context, and prefs falls back to StaticContextHolder when init has not run.
 * dailyPing and the UserData counters are read-modify-write steps on those preferences.
 */
package com.zalivka.commons.utils.analytics2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.zalivka.commons.utils.StaticContextHolder;

/**
 * Events and user properties over Amplitude. Nothing is sent from here; the user properties
 * are kept in the default preferences.
 */
public class Analytics2 {
    private static final String TAG = "Analytics2";
    private static final String PREF = "analytics2.";

    private static Context sContext;
    private static UserData sUserData;

    public static void init(Context app, String apiKey) {
        // Stores the application context, so nothing here holds on to an activity.
        sContext = app.getApplicationContext();
        Log.i(TAG, "init, key " + (apiKey == null || apiKey.isEmpty() ? "none" : "set"));
    }

    public static void event(String name) {
        Amplitude.getInstance().logEvent(name);
    }

    /** An important event is logged as such as well. */
    public static void event(String name, boolean important) {
        event(name);
        if (important) Log.i(TAG, "important: " + name);
    }

    /** The "daily_ping" event, at most once a day. */
    public static void dailyPing() {
        SharedPreferences prefs = prefs();
        long now = System.currentTimeMillis();
        // With no stored ping the default of 0 makes the gap huge, so the first call fires; after
        // that, a ping at time t allows the next one from t + 86 400 000 ms.
        if (now - prefs.getLong(PREF + "last_ping", 0) >= DateUtils.DAY_IN_MILLIS) {
            prefs.edit().putLong(PREF + "last_ping", now).apply();
            event("daily_ping");
        }
    }

    public static synchronized UserData userData() {
        // Created lazily under the class lock, so every caller shares one UserData; it holds no
        // state of its own, since all its values live in preferences.
        if (sUserData == null) sUserData = new UserData();
        return sUserData;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(
                sContext != null ? sContext : StaticContextHolder.mCtx);
    }

    /** User properties: the pirate flag and the backup counters. */
    public static class UserData {

        public void setPirate(boolean pirate) {
            prefs().edit().putBoolean(PREF + "pirate", pirate).apply();
        }

        public void addLocalBackupCreated() {
            add("local_backup_created");
        }

        public void addCloudBackupCreated() {
            add("cloud_backup_created");
        }

        public void addLocalBackupRestored() {
            add("local_backup_restored");
        }

        public void addCloudBackupRestored() {
            add("cloud_backup_restored");
        }

        private void add(String counter) {
            // A missing counter reads as 0, so the first add stores 1; each later add stores the
            // read value plus one.
            int n = prefs().getInt(PREF + counter, 0) + 1;
            prefs().edit().putInt(PREF + counter, n).apply();
            Log.i(TAG, counter + " = " + n);
        }
    }
}
