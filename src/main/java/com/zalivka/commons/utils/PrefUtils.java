package com.zalivka.commons.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application's default shared preferences.
 */
public class PrefUtils {
    private static final String FIRST_VERSION = "commons.first_installed_version";

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
    }

    /** Returns "" when the key is absent. */
    public static String getString(String key) {
        return getPrefs().getString(key, "");
    }

    public static void writeString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    /** Keeps the version code of the first run; later versions leave it as it is. */
    public static void recordFirstInstalledVersion() {
        if (!getPrefs().contains(FIRST_VERSION)) {
            getPrefs().edit().putInt(FIRST_VERSION, EnvUtils.getVersionCode()).apply();
        }
    }

    public static int getFirstInstalledVersion() {
        return getPrefs().getInt(FIRST_VERSION, -1);
    }
}
