package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.PointF;

/**
 * A control point of a curve point.
 */
public class BezierControl extends PointF {

    public final BezierPoint mOwner;

    public BezierControl(BezierPoint owner, float x, float y) {
        super(x, y);
        mOwner = owner;
    }
}
