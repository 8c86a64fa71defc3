package ru.prinoto.stickman.editor2.widget2;

/**
 * The variable-speed editor. A scene keeps one pivot point per frame: the speed multiplier of the
 * in-betweens from that frame to the next.
 */
public class VariableSpeedFragment {

    public static class PivotPoint {
        public float mSpeed = 1f;
    }

    /**
     * Keeps the points of the frames that remain; frames without one get speed 1. Null gives all
     * new points.
     */
    public static PivotPoint[] changeLength(PivotPoint[] pts, int framesNumber) {
        PivotPoint[] res = new PivotPoint[framesNumber];
        for (int i = 0; i < framesNumber; i++) {
            res[i] = pts != null && i < pts.length && pts[i] != null ? pts[i] : new PivotPoint();
        }
        return res;
    }

    public static float[] getSpeedValues(PivotPoint[] pts, int framesNumber) {
        PivotPoint[] points = changeLength(pts, framesNumber);
        float[] res = new float[framesNumber];
        for (int i = 0; i < framesNumber; i++) {
            res[i] = points[i].mSpeed;
        }
        return res;
    }
}
