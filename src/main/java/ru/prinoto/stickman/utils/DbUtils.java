package ru.prinoto.stickman.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalivka.commons.utils.StaticContextHolder;

/**
 * What the user has unlocked by purchase or gift code. "all" unlocks the whole app, any other
 * name a single pack; "" asks about the whole app.
 */
public class DbUtils {

    private static final String PREFS = "unlocked";
    private static final String ALL = "all";

    public static void unlock(Context ctx, String pack) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(pack, true).apply();
    }

    public static boolean isUnlocked(Context ctx, String pack) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(ALL, false) || (!TextUtils.isEmpty(pack) && prefs.getBoolean(pack, false));
    }

    public static boolean isUnlocked() {
        return isUnlocked(StaticContextHolder.mCtx, "");
    }
}
