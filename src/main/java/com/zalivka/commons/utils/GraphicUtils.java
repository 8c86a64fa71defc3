package com.zalivka.commons.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Shared paint effects.
 */
public class GraphicUtils {
    /** Greys the colours out and halves them towards white. */
    public static ColorFilter sPaleFilter;

    static {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(0f);
        m.postConcat(new ColorMatrix(new float[]{
                .5f, 0, 0, 0, 128,
                0, .5f, 0, 0, 128,
                0, 0, .5f, 0, 128,
                0, 0, 0, 1, 0}));
        sPaleFilter = new ColorMatrixColorFilter(m);
    }
}
