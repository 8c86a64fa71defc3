/*
 * Holds a shape's curve points and derives from them a path, a padded box for hit tests and a list
 * of drag handlers. Subclasses build the path in updatePath and transform the points, while
 * mapPoints applies mOpsMatrix to each point and both its controls. Handlers are rebuilt only by
 * updateHandlers, so after points change it must run again before getHandlers is used.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

/**
 * A vector shape: points with controls, the path through them, its (padded) box and the
 * handlers of its points and controls.
 */
public abstract class Shape {

    public int mFillColor, mStrokeColor;
    public float mStrokeWidth;
    public boolean mIsClosed;
    public List<BezierPoint> mPoints = new ArrayList<>();

    protected Path mPath = new Path();
    /**
     * Padded by BoundingBox.PAD on each side, so a tap up to 20 units outside the path still hits;
     * it is only as fresh as its last update().
     */
    protected BoundingBox mBb = new BoundingBox(this, true);
    /** The transform mapPoints() applies. */
    protected Matrix mOpsMatrix = new Matrix();
    protected final List<PointHandler> mHandlers = new ArrayList<>();

    /**
     * Static, so one pair of paints serves every shape and whatever one draw sets on them stays
     * set for the next.
     */
    protected static Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected static Paint sFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static {
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        sStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        sFillPaint.setStyle(Paint.Style.FILL);
    }

    public void clear() {
        mPoints.clear();
        mPath.reset();
        mHandlers.clear();
    }

    public abstract Path updatePath(boolean updateBoundingBox);

    public abstract boolean containsQuick(float x, float y);

    public abstract void shiftBy(float dx, float dy);

    public abstract void rotate(float degrees);

    public abstract void scale(float sx, float sy);

    /** Moves the handled point; a curve point takes its controls along. */
    public void moveHandler(PointHandler ph, float dx, float dy) {
        PointF p = ph.getPoint();
        p.offset(dx, dy);
        // Controls shift by the same delta so the curve around the point keeps its shape; a
        // handler on a control moves only that control.
        if (p instanceof BezierPoint) {
            ((BezierPoint) p).mControl1.offset(dx, dy);
            ((BezierPoint) p).mControl2.offset(dx, dy);
        }
        // false leaves the box as it was, so hit tests keep using the old bounds until it is
        // updated.
        updatePath(false);
    }

    public abstract void draw(Canvas canvas);

    /** Applies mOpsMatrix to the points and their controls. */
    protected void mapPoints() {
        float[] xy = new float[2];
        for (BezierPoint p : mPoints) {
            for (PointF q : new PointF[]{p, p.mControl1, p.mControl2}) {
                xy[0] = q.x;
                xy[1] = q.y;
                mOpsMatrix.mapPoints(xy);
                q.set(xy[0], xy[1]);
            }
        }
    }

    /** One handler per point and per control that stands off its point. */
    public void updateHandlers() {
        mHandlers.clear();
        for (BezierPoint p : mPoints) {
            mHandlers.add(new PointHandler(p));
            for (BezierControl c : new BezierControl[]{p.mControl1, p.mControl2}) {
                // A control sitting on its point gets no handler: a point at (5,5) with both
                // controls at (5,5) gives one handler, with one control at (8,5) two.
                if (c != null && !c.equals(p.x, p.y)) {
                    mHandlers.add(new PointHandler(c));
                }
            }
        }
    }

    public List<PointHandler> getHandlers() {
        return mHandlers;
    }

    public Path getPath() {
        return mPath;
    }

    /**
     * A fresh box, separate from mBb, with its bounds already computed from the current path.
     */
    public BoundingBox makeBoundingBox(boolean padded) {
        BoundingBox bb = new BoundingBox(this, padded);
        bb.update();
        return bb;
    }
}
