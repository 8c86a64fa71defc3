/*
 * Loads a typeface from the fonts asset folder on the first request for a name and caches it. The
 * method is synchronized, so concurrent callers share one instance.
 */
package com.zalivka.commons.utils;

import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces by name, from assets/fonts/<name>.ttf; "default", unknown or null names get the
 * default typeface.
 */
public class Fonts {
    private static final String TAG = "Fonts";
    private static final Map<String, Typeface> sCache = new HashMap<>();

    public static synchronized Typeface getByName(String name) {
        if (name == null || name.equals("default")) return Typeface.DEFAULT;
        Typeface t = sCache.get(name);
        if (t == null) {
            try {
                t = Typeface.createFromAsset(StaticContextHolder.mCtx.getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                Log.e(TAG, "no font " + name, e);
                t = Typeface.DEFAULT;
            }
            sCache.put(name, t);
        }
        return t;
    }
}
