/*
 * Keeps the display size and density taken from a context in initialize, and converts dp to pixels
 * with that density. Before initialize runs, the multiplier is 1 and the screen sizes are 0, so
 * minDim and maxDim return 0.
 */
package com.zalivka.commons.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen metrics. scale() works before initialize() too (at density 1), as static fields use it.
 */
public class ScrProps {
    public static DisplayMetrics sMetrics;
    public static int screenWidth;
    public static int screenHeight;
    public static int THUMB_SIZE = 64;

    public static void initialize(Context ctx) {
        sMetrics = ctx.getResources().getDisplayMetrics();
        screenWidth = sMetrics.widthPixels;
        screenHeight = sMetrics.heightPixels;
        // THUMB_SIZE is recomputed here from 64 dp; at density 2 it becomes 128.
        THUMB_SIZE = scale(64);
    }

    public static float getMultiplier() {
        return sMetrics == null ? 1f : sMetrics.density;
    }

    public static int scale(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 3 dp gives 4.5, which
        // rounds to 5.
        return Math.round(dp * getMultiplier());
    }

    public static float scale(float dp) {
        return dp * getMultiplier();
    }

    public static int minDim() {
        return Math.min(screenWidth, screenHeight);
    }

    public static int maxDim() {
        return Math.max(screenWidth, screenHeight);
    }

    public static boolean isLandscape() {
        return StaticContextHolder.mCtx.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
