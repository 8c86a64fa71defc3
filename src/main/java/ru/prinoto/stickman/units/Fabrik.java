package ru.prinoto.stickman.units;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.utils.MathUtils;

/**
 * FABRIK inverse kinematics. The moved point drags the chain of its ancestors up to the first
 * base, fixed or kinematic-stop point, which stays put. Bone lengths are kept, and constrained
 * points keep their rotation limits. Branches hanging off the chain move rigidly with their bone.
 */
public class Fabrik {

    private static final int ITERATIONS = 16;
    private static final float TOLERANCE = 0.1f;

    public static void solve(UPoint p, float targetX, float targetY) {
        Unit unit = p.getHostUnit();
        updateOrientations(unit);

        // chain.get(0) is the anchor
        List<UPoint> chain = new ArrayList<>();
        chain.add(p);
        UPoint c = p;
        do {
            c = c.getParent();
            chain.add(0, c);
        } while (!c.isBase() && !c.isFixed() && !c.mKinematicStop);

        int n = chain.size();
        float[] ox = new float[n];
        float[] oy = new float[n];
        float[] oa = new float[n];
        float[] len = new float[n];
        for (int i = 0; i < n; i++) {
            ox[i] = chain.get(i).x;
            oy[i] = chain.get(i).y;
            oa[i] = chain.get(i).orientation;
            len[i] = chain.get(i).getDistanceFromParent();
        }

        for (int it = 0; it < ITERATIONS && MathUtils.getLength(p.x, p.y, targetX, targetY) > TOLERANCE; it++) {
            // forward: from the target back to the anchor
            p.x = targetX;
            p.y = targetY;
            for (int i = n - 2; i > 0; i--) {
                pull(chain.get(i), chain.get(i + 1), len[i + 1]);
            }
            // backward: from the anchor out to the moved point
            for (int i = 1; i < n; i++) {
                UPoint q = chain.get(i);
                pull(q, q.getParent(), len[i]);
                q.orientation = angle(q.getParent(), q);
                if (!q.minConstraintMet()) {
                    place(q, q.getParent().orientation + q.getMinRotation(), len[i]);
                } else if (!q.maxConstraintMet()) {
                    place(q, q.getParent().orientation + q.getMaxRotation(), len[i]);
                }
            }
        }

        // every other point follows the transform of its nearest chain ancestor's bone
        for (UPoint q : unit.getPoints()) {
            int k = -1;
            for (UPoint a = q; !chain.contains(q) && a != null && k == -1; a = a.isBase() ? null : a.getParent()) {
                k = chain.indexOf(a);
            }
            if (k > 0) {
                double da = chain.get(k).orientation - oa[k];
                float dx = q.x - ox[k];
                float dy = q.y - oy[k];
                q.x = chain.get(k).x + (float) (dx * Math.cos(da) - dy * Math.sin(da));
                q.y = chain.get(k).y + (float) (dx * Math.sin(da) + dy * Math.cos(da));
            }
        }
        updateOrientations(unit);
    }

    /** Orientation of a point is the absolute angle of the bone from its parent, in radians. */
    private static void updateOrientations(Unit unit) {
        for (UPoint q : unit.getPoints()) {
            if (!q.isBase()) {
                q.orientation = angle(q.getParent(), q);
            }
        }
    }

    private static float angle(UPoint from, UPoint to) {
        return (float) MathUtils.getAngle(from.x, from.y, to.x, to.y);
    }

    /** Moves q onto the line from fixed to q, at distance l from fixed. */
    private static void pull(UPoint q, UPoint fixed, float l) {
        float d = q.distance(fixed);
        if (d > 0) {
            q.x = fixed.x + (q.x - fixed.x) * l / d;
            q.y = fixed.y + (q.y - fixed.y) * l / d;
        }
    }

    private static void place(UPoint q, float orientation, float l) {
        q.orientation = orientation;
        q.x = q.getParent().x + l * (float) Math.cos(orientation);
        q.y = q.getParent().y + l * (float) Math.sin(orientation);
    }
}
