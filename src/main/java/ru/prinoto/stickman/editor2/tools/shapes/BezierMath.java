/*
 * Static helpers for cubic Bézier geometry: bezier evaluates a point at t in Bernstein form,
 * between lerps two points, and distance finds the nearest curve point by sampling.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.util.Pair;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public final class BezierMath {

    private static final float BEZIER_SEARCH_STEP = 0.01f;

    /**
     * Samples t from 0 in 0.01 steps, about 101 points, and returns the smallest distance to a and
     * its t, accurate to one step.
     */
    static Pair<Float, Float> distance(PointF a, PointF c0, PointF c1, PointF s, PointF c2) {

        float t = 0;
        float dmin = Float.MAX_VALUE;
        float dtbest = 0;

        while (t <= 1) {
            PointF p = bezier(c0, c1, s, c2, t);
            float d = MathUtils.getLength(a.x, a.y, p.x, p.y);
            if (d < dmin) {
                dmin = d;
                dtbest = t;
            }
            t += BEZIER_SEARCH_STEP;
        }
        return new Pair<>(dmin, dtbest);
    }

    public static PointF bezier(PointF p1, PointF p2, PointF p3, PointF p4, float t) {
        double t_1 = 1 - t;
        return new PointF(
                (float) (Math.pow(t_1, 3)*p1.x + 3*t*Math.pow(t_1, 2)*p2.x + 3*Math.pow(t, 2)*t_1*p3.x + Math.pow(t, 3)*p4.x),
                (float) (Math.pow(t_1, 3)*p1.y + 3*t*Math.pow(t_1, 2)*p2.y + 3*Math.pow(t, 2)*t_1*p3.y + Math.pow(t, 3)*p4.y)
        );
    }

    public static PointF between(PointF p1, PointF p2, float t) {
        return new PointF(p1.x * (1 - t) + p2.x*t, p1.y * (1 - t) + p2.y*t);
    }

}
