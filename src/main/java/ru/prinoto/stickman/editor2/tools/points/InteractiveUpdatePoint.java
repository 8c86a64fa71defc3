package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * A point caught on a segment at t (holdPoint); dragging it bends the segment through it.
 */
public class InteractiveUpdatePoint extends PointF {

    public final BezierCurve.Segment segment;
    public final float holdPoint;
    public final PointHandler mHandler;

    public InteractiveUpdatePoint(PointF p, BezierCurve.Segment seg, float t) {
        super(p.x, p.y);
        segment = seg;
        holdPoint = t;
        mHandler = new PointHandler(this);
    }
}
