/*
 * Generates arrays of eased values running from from toward to, chosen by curve name. Only
 * CUBIC_IN_OUT has its own curve; any other name, CUBIC_IN and CUBIC_OUT included, gets the linear
 * series.
 */
package ru.prinoto.stickman.interpolator;

public class Easing {

    public final static String NO = "no";
    public final static String CUBIC_IN_OUT = "cubic_in_out";
    public final static String CUBIC_IN = "cubic_in";
    public final static String CUBIC_OUT = "cubic_out";

    public static float[] make(String name, float from, float to, int steps) {
        if (CUBIC_IN_OUT.equals(name)) {
            return cubicInOut(from, to, steps);
        }
        return no(from, to, steps);
    }

    /**
     * Returns steps + 1 values that start at from and are spaced evenly by (to - from)/(steps +
     * 1).
     */
    private static float[] no(float from, float to, int steps) {
        float[] ret = new float[steps + 1];
        float step = (to - from)/(ret.length);
        for (int i=0; i<ret.length; i++) {
            ret[i] = from + i*step;
        }
        return ret;
    }

    /**
     * Returns steps values. t runs from 0 up toward 2, using a cubic ease-in below 1 and its
     * mirror above it; for steps 4, t is 0, 0.5, 1 and 1.5.
     */
    private static float[] cubicInOut(float from, float to, int steps) {
        float[] ret = new float[steps];
        ret[0] = from;
        ret[steps-1] = to;
        float gap = to - from;
        for (int i = 0; i < steps; i++) {
            float t = i/( (float)steps/2.0f);
            float x;
            if( t< 1 )
                x = gap/2*t*t*t + from;
            else {
                t -= 2;
                x = gap/2*(t*t*t +2) + from;
            }
            ret[i] = x;
        }
        return ret;
    }
}
