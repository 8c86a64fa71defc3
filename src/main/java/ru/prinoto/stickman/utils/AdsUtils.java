/*
 * Decides whether ads may appear, using two timestamps kept in the default shared preferences: one
 * written when an interstitial is shown and one written when a grace period is granted. hideAds is
 * true for unlocked users or within 900 seconds of grantGrace. shouldLoadInterstitial also waits
 * 150 seconds after each onInterstitialShown.
 */
package ru.prinoto.stickman.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalivka.commons.utils.Analytics;

import ru.prinoto.stickman.StickmanApp;

public class AdsUtils {

    private static final String TAG = "AdUtils";
    private static final String INTERST_TIMESTAMP = "interstitial";
    private static final String ADS_GRACE = "ads_grace";

    private static final long DEFAULT_PERIOD = 150;
    private static final long GRACE_ADS_PERIOD = 900;

    public static boolean hideAds() {
        return DbUtils.isUnlocked(StickmanApp.sInstance, "") || isGracePeriod();
    }

    public static boolean shouldLoadInterstitial() {
        if (hideAds()) {
            return false;
        }

        // A missing timestamp reads as 0, so the elapsed time is huge and the very first check
        // passes; a display 100 seconds ago logs 50 and returns false.
        long last = prefs().getLong(INTERST_TIMESTAMP, 0);
        long diff = System.currentTimeMillis() - last;
        long seconds = diff / 1000;
        Log.d(TAG, "" + (DEFAULT_PERIOD - seconds));
        return seconds > DEFAULT_PERIOD;
    }

    public static void onInterstitialShown(boolean analytics) {
        prefs().edit().putLong(INTERST_TIMESTAMP, System.currentTimeMillis()).apply();
        if (analytics) {
            Analytics.event("ad3", "on_interstitial", "");
        }
    }

    private static boolean isGracePeriod() {
        long last = prefs().getLong(ADS_GRACE, 0);
        long diff = System.currentTimeMillis() - last;
        long seconds = diff / 1000;
        // With no grant, the stored 0 makes this negative; a grant 300 seconds ago leaves 600, so
        // ads stay hidden.
        long diffgrace = GRACE_ADS_PERIOD - seconds;

        if (diffgrace > 0) {
            Log.d(TAG, "grace left sec: " + diffgrace);
            return true;
        } else {
            Log.d(TAG, "isGracePeriod: ended");
            return false;
        }
    }

    public static void grantGrace() {
        prefs().edit().putLong(ADS_GRACE, System.currentTimeMillis()).apply();
    }

    private static SharedPreferences prefs() {
       return PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
    }
}
