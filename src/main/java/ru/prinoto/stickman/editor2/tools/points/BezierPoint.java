package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.PointF;

/**
 * A point of a curve with its two controls: mControl1 shapes the segment that ends here,
 * mControl2 the one that starts here.
 */
public class BezierPoint extends PointF {

    public enum PROP { NO, START, END }

    public BezierControl mControl1, mControl2;
    public PROP mProp = PROP.NO;

    /** Both controls sit on the point: the segments around it are straight. */
    public BezierPoint(float x, float y) {
        super(x, y);
        ensureControlPoints();
    }

    public BezierPoint(PointF p, boolean createControls) {
        super(p.x, p.y);
        if (createControls) {
            ensureControlPoints();
        }
    }

    public BezierPoint(BezierPoint o) {
        super(o.x, o.y);
        mProp = o.mProp;
        if (o.mControl1 != null) {
            mControl1 = new BezierControl(this, o.mControl1.x, o.mControl1.y);
        }
        if (o.mControl2 != null) {
            mControl2 = new BezierControl(this, o.mControl2.x, o.mControl2.y);
        }
    }

    public void ensureControlPoints() {
        if (mControl1 == null) {
            mControl1 = new BezierControl(this, x, y);
        }
        if (mControl2 == null) {
            mControl2 = new BezierControl(this, x, y);
        }
    }

    public BezierPoint copy() {
        return new BezierPoint(this);
    }

    public float distanceTo(PointF p) {
        return PointF.length(x - p.x, y - p.y);
    }
}
