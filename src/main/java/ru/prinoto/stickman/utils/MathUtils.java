/*
 * Plane geometry helpers: the direction from one point to another in radians, the distance between
 * them, and angle wrapping.
 */
package ru.prinoto.stickman.utils;

public class MathUtils {

    public static final float TWO_PI = (float) (2f * Math.PI);

    public static double getAngle(float cx, float cy, float ex, float ey) {
        return Math.atan2(ey - cy, ex - cx);
    }

    public static float getLength(float cx, float cy, float ex, float ey) {
        return (float) Math.hypot(ex - cx, ey - cy);
    }

    // normalize angle into the range [startAngle - PI, startAngle + PI)
    public static float normalizeAngle(float angle, float startAngle) {
        // For example, angle 7 with start 0 gives floor(10.14 / 6.28) = 1, so the result is 7 -
        // 6.28 = 0.72.
        return angle - (float) Math.floor((angle + Math.PI - startAngle)
                / TWO_PI) * TWO_PI;
    }

}
