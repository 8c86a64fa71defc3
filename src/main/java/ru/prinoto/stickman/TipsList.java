/*
 * Tracks in default preferences which numbered tips were shown, plus one key that turns off all
 * tips; each show and each turn-off is also sent to analytics.
 */
package ru.prinoto.stickman;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalivka.commons.utils.Analytics;

public class TipsList {

    public static final int MAIN_NEXT_FRAME = 1001;
    public static final int MAIN_PLAY = 1002;
    public static final int MAIN_INSERT = 1003;
    public static final int MAIN_PROPS = 1004;

    private static final String TIP_PREF = "tips_shown_";
    public static final String TURN_OFF = "mo_more_tips";

    /**
     * Read at class load from StickmanApp.sInstance, so first use must come after the app's
     * onCreate.
     */
    private static SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);

    /**
     * Checks key presence only: tip 1002 is hidden once "tips_shown_1002" or the turn-off key
     * exists.
     */
    public static boolean shouldShow(int tip) {
        return !sPrefs.contains(TURN_OFF) && !sPrefs.contains(TIP_PREF + tip);
    }

    public static void onShown(int tip) {
        sPrefs.edit().putBoolean(TIP_PREF + tip, true).apply();
        Analytics.event("tips", "shown", tip + "");
    }

    public static void turnOff() {
        sPrefs.edit().putBoolean(TURN_OFF, true).apply();
        Analytics.event("tips", "turn_off", "");
    }
}
