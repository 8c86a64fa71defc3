/*
 * Static hooks for interstitial and rewarded ads, called by the preview activity around its
 * lifecycle and when playback ends. Every method here has an empty body. Both loaded checks and
 * onBackPressed return false, so callers show no ad and let Back proceed normally.
 */
package ru.prinoto.stickman;

import android.app.Activity;

public class InterstitialCallback {

    public static void init(Activity context) {
    }

    public static void doLoadInterstitial(Activity context) {
    }

    public static void doLoadRewarded(Activity context) {
    }

    public static boolean isInterstitialLoaded() {
        return false;
    }

    public static boolean isRewardedLoaded() {
        return false;
    }

    public static void showInterstitial(Activity context) {
    }

    public static void showRewarded(Activity context, String item) {
    }

    public static boolean onBackPressed() {
        return false;
    }

    public static void onDestroy(Activity context) {
    }

    public static void onStop(Activity context) {
    }

    public static void onPause(Activity context) {
    }

    public static void onStart(Activity context) {
    }

    public static void onResume(Activity context) {
    }

}
