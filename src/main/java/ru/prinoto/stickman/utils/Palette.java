/*
 * Fixed color scheme with a bright and a pale shade for the major and the minor accents, taken
 * from private named colors that are parsed once when the class loads.
 */
package ru.prinoto.stickman.utils;

import android.graphics.Color;

public class Palette {

    private static final int NEON_BLUE = Color.parseColor("#3090dd");
    private static final int NEON_ORANGE = Color.parseColor("#f98506");
    private static final int DARK_GREY = Color.parseColor("#C1C1C1");
    private static final int LIGHT_GREY = Color.parseColor("#f0f0f0");

    public static final int MAJOR_COLOR_BRIGHT = NEON_BLUE;
    public static final int MAJOR_COLOR_PALE = DARK_GREY;

    public static final int MINOR_COLOR_BRIGHT = NEON_ORANGE;
    public static final int MINOR_COLOR_PALE = LIGHT_GREY;
}
