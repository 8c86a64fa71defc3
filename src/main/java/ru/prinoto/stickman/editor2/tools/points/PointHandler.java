package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.PointF;

/**
 * A grip on one point of a shape: a curve point, a control or a point on a segment.
 */
public class PointHandler {

    private final PointF mPoint;

    public PointHandler(PointF point) {
        mPoint = point;
    }

    public PointF getPoint() {
        return mPoint;
    }
}
