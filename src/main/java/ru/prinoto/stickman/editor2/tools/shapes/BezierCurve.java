/*
 * Holds an editable chain of Bézier points and turns it into an Android Path of cubic segments.
 * Each segment runs from one point, through that point's mControl2 and the next point's mControl1,
 * to the next point, with an extra wrap segment from last to first when the curve is closed. Edits
 * such as transforms, handler drags, splits and smoothing change the points in mPoints, and
 * updatePath then rebuilds mPath. Hit tests and splits sample curves through BezierMath and yield
 * Segment pairs with a parameter t.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.InteractiveUpdatePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public class BezierCurve extends Shape {

    /**
     * Largest distance, in path units, at which catchCurve still accepts a touch as lying on a
     * segment.
     */
    protected static final float CURVE_CATCH_PRECISION = 40;
    /**
     * Used by scale as the margin when deciding whether the curve is already too narrow to shrink.
     */
    protected static final float POINT_CATCH_PRECISION = 40;

    public int mControlsColor = Color.DKGRAY;
    UndoRedoManager mUndoManager = new UndoRedoManager();

    public BezierCurve() {
        mFillColor = BezierTool.DEFAULT_FILL_COLOR;
        mStrokeColor = BezierTool.DEFAULT_STROKE_COLOR;
        mStrokeWidth = BezierTool.DEFAULT_STROKE_WIDTH;

        // With no points yet, updatePath only resets the path and returns before touching the
        // bounding box.
        updatePath(true);
    }

    public BezierCurve(int fillColor, int strokeColor, float stroke) {
        mFillColor = fillColor;
        mStrokeColor = strokeColor;
        mStrokeWidth = stroke;

        updatePath(true);
    }

    public BezierCurve(BezierCurve sample) {
        setCurve(sample);
    }

    /**
     * Replaces this curve's points and styling with copies from curve, then rebuilds the path and
     * bounding box and refreshes handlers; clear() first reopens the curve, and mIsClosed is then
     * overwritten with the source's value.
     */
    void setCurve(BezierCurve curve) {
        clear();
        for (int i = 0; i < curve.mPoints.size(); i++) {
            addPoint(new BezierPoint(curve.mPoints.get(i)));
        }
        mStrokeColor = curve.mStrokeColor;
        mFillColor = curve.mFillColor;
        mControlsColor = curve.mControlsColor;
        mStrokeWidth = curve.mStrokeWidth;
        mIsClosed = curve.mIsClosed;
        updatePath(true);
        updateHandlers();
    }

    @Override
    public void clear() {
        super.clear();
        mIsClosed = false;
    }

    /**
     * Points go through ensureControlPoints before joining the list, unlike those that copy() and
     * the static factories add straight to mPoints.
     */
    public void addPoint(BezierPoint point) {
        point.ensureControlPoints();
        mPoints.add(point);
    }

    @Override
    @CallSuper
    public Path updatePath(boolean updateBoundingBox) {
        // Segment i joins point i to point i+1, so n points give n-1 cubics, or n when closed; a
        // single open point yields only a moveTo.
        mPath.reset();
        if (mPoints.size() == 0) {
            return mPath;
        }
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        for (int i = 0; i < mPoints.size() - 1; i++) {
            BezierPoint b1 = mPoints.get(i);
            BezierPoint b2 = mPoints.get(i + 1);

            BezierControl nc1 = b1.mControl2;
            BezierControl nc2 = b2.mControl1;

            mPath.cubicTo(nc1.x, nc1.y, nc2.x, nc2.y, b2.x, b2.y);
        }
        if (isClosed()) {
            BezierPoint b1 = mPoints.get(mPoints.size() - 1);
            BezierPoint b2 = mPoints.get(0);

            BezierControl nc1 = b1.mControl2;
            BezierControl nc2 = b2.mControl1;

            mPath.cubicTo(nc1.x, nc1.y, nc2.x, nc2.y, b2.x, b2.y);
        }

        // Transforms pass false here, so the bounding-box refresh is skipped on every drag step.
        if (updateBoundingBox) {
            mBb.update();
        }

        return mPath;
    }

    @Override
    public boolean containsQuick(float x, float y) {
        // A bounding-box test only; a point inside the box but far from the stroke still counts.
        return mBb.contains(x, y);
    }

    @CallSuper
    public void transform(Matrix m) {
        // Each transform loads mOpsMatrix first and only then calls mapPoints, so the matrix must
        // be set before mapping.
        mOpsMatrix.set(m);
        mapPoints();
        updatePath(false);
    }

    @Override
    @CallSuper
    public void shiftBy(float dx, float dy) {
        mOpsMatrix.setTranslate(dx, dy);
        mapPoints();
        updatePath(false);
    }

    @Override
    @CallSuper
    public void rotate(float degrees){
        // Rotation pivots on the bounding-box centre.
        mOpsMatrix.setRotate(degrees, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        updatePath(false);
    }

    @Override
    @CallSuper
    public void scale(float sx, float sy) {
        // Shrinking is refused per axis once the box is narrow: a width of 60 gives 60 - 40 = 20 <
        // 25, so sx becomes 1 while sy may still shrink.
        if (sx < 1) {
            if (mBb.getWidth() - POINT_CATCH_PRECISION < 25) {
                sx = 1;
            }
        }
        if (sy < 1) {
            if (mBb.getHeight() - POINT_CATCH_PRECISION < 25) {
                sy = 1;
            }
        }

        mOpsMatrix.reset();
        mOpsMatrix.postScale(sx, sy, mBb.getCenter().x, mBb.getCenter().y);

        mapPoints();
        updatePath(false);
    }

    @CallSuper
    public void scale(float sx, float sy, PointF origin) {
        mOpsMatrix.reset();
        mOpsMatrix.postScale(sx, sy, origin.x, origin.y);

        mapPoints();
        updatePath(false);
    }

    @Nullable
    public PointHandler catchCurve(PointF point) {
        // Segments are scanned in order, and the first one within CURVE_CATCH_PRECISION decides
        // the result; later segments are not tried.
        for (int i = 0; i < mPoints.size() - 1; i++) {
            BezierPoint b1 = mPoints.get(i);
            BezierPoint b2 = mPoints.get(i + 1);

            BezierControl nc1 = b1.mControl2;
            BezierControl nc2 = b2.mControl1;

            Pair<Float, Float> dt = BezierMath.distance(point, b1, nc1, nc2, b2);
            if (dt.first <= CURVE_CATCH_PRECISION) {
                Segment segment = new Segment(b1, b2);

                PointF p = BezierMath.bezier(b1, nc1, nc2, b2, dt.second);
                // Only a hold parameter strictly between 0.1 and 0.9 gives a handler; a catch near
                // either end returns null so the end points' own handlers take over, and this
                // range also keeps updateSegment's divisors nonzero.
                if (dt.second > 0.1 && dt.second < 0.9) {
                    return new InteractiveUpdatePoint(p, segment, dt.second).mHandler;
                }
                return null;
            }

        }
        if (isClosed()) {
            BezierPoint b1 = mPoints.get(mPoints.size() - 1);
            BezierPoint b2 = mPoints.get(0);

            BezierControl nc1 = b1.mControl2;
            BezierControl nc2 = b2.mControl1;

            Pair<Float, Float> dt = BezierMath.distance(point, b1, nc1, nc2, b2);
            if (dt.first <= CURVE_CATCH_PRECISION) {
                Segment segment = new Segment(b1, b2);

                PointF p = BezierMath.bezier(b1, nc1, nc2, b2, dt.second);
                if (dt.second > 0.1 && dt.second < 0.9) {
                    return new InteractiveUpdatePoint(p, segment, dt.second).mHandler;
                }
                return null;
            }
        }
        return null;
    }

    @Override
    @CallSuper
    public void moveHandler(PointHandler ph, float dx, float dy) {
        if (ph.getPoint() instanceof InteractiveUpdatePoint) {
            // The drag is scaled to 60%, so the caught curve point moves 6 px for each 10 px of
            // finger movement.
            updateSegment(((InteractiveUpdatePoint) ph.getPoint()), dx * 0.6f, dy * 0.6f);
            updatePath(false);
        } else {
            super.moveHandler(ph, dx, dy);
        }

    }

    /**
     * Moves both inner controls of the segment so the curve point at t shifts by exactly (dx, dy).
     * A control offset d moves B(t) by 3t(1-t)²·d for mControl2 and by 3t²(1-t)·d for mControl1,
     * so n1 and n2 split the shift as (1-tc) and tc. For t = 0.5: n1 = n2 = 0.5 / 0.375 ≈ 1.33, so
     * a 10 px move shifts each control 13.3 px and the curve point 5 + 5 = 10 px. t must not be 0
     * or 1.
     */
    private void updateSegment(InteractiveUpdatePoint iup, float dx, float dy) {
        Segment segment = iup.segment;

        float t = iup.holdPoint;

        float t1 = 1 - t;

        // weight of the hold point, snapped to the ends near the segment's edges
        float tc = t;
        if (t < 1f / 6) {
            tc = 0;
        } else if (t > 1 - 1f / 6) {
            tc = 1;
        }

        float n1 = (1 - tc) / ((3 * t * t1) * (t1));

        float n2 = (tc) / ((3 * t * t1) * (t));

        PointF bc1 = new PointF(segment.first.mControl2.x + dx * n1,
                segment.first.mControl2.y + dy * n1);

        PointF control = new PointF(
                segment.second.mControl1.x + dx * n2, segment.second.mControl1.y + dy * n2);

        segment.first.mControl2.set(bc1);
        segment.second.mControl1.set(control);

        iup.x += dx;
        iup.y += dy;
    }

    public boolean isClosed() {
        return mIsClosed;
    }

    public void setClosed(boolean closed) {
        // mPath.close() acts on the current path at once; updatePath adds the cubic wrap segment
        // on its next run.
        this.mIsClosed = closed;
        mPath.close();
    }

    @Nullable
    public BezierPoint getPreviousPoint(BezierPoint from) {
        if (mPoints.size() == 1) {
            return null;
        }
        int i = mPoints.indexOf(from);
        if (i == 0) {
            return mIsClosed ? mPoints.get(mPoints.size() - 1) : null;
        } else {
            return mPoints.get(i - 1);
        }
    }

    @Nullable
    public BezierPoint getNextPoint(BezierPoint from) {
        if (mPoints.size() == 1) {
            return null;
        }
        int i = mPoints.indexOf(from);
        if (i == mPoints.size() - 1) {
            return mIsClosed ? mPoints.get(0) : null;
        } else {
            return mPoints.get(i + 1);
        }
    }

    @CallSuper
    public BezierCurve copy() {
        BezierCurve newBez = new BezierCurve();
        for (int i = 0; i < mPoints.size(); i++) {
            newBez.mPoints.add(mPoints.get(i).copy());
        }
        newBez.mStrokeColor = mStrokeColor;
        newBez.mFillColor = mFillColor;
        newBez.mControlsColor = mControlsColor;
        newBez.mStrokeWidth = mStrokeWidth;
        newBez.mIsClosed = mIsClosed;

        newBez.updatePath(true);
        newBez.updateHandlers();

        return newBez;
    }

    public boolean isEdgePoint(BezierPoint point) {
        // Only an open curve has edges; on a closed curve every point has neighbours on both
        // sides.
        return !isClosed() && (mPoints.indexOf(point) == 0 || mPoints.indexOf(point) == mPoints.size() - 1);
    }

    /**
     * Unlike catchCurve, there is no distance limit, and every segment is compared to find the
     * overall nearest. The result is null only when no segment exists, that is with fewer than two
     * points on an open curve.
     */
    public BezierPosition findClosestPosition(PointF point) {

        float dmin = Float.MAX_VALUE;
        float dtBest = 0;
        Segment segmentBest = null;
        PointF newCross = null;
        for (int i = 0; i < mPoints.size() - 1; i++) {
            BezierPoint b1 = mPoints.get(i);
            BezierPoint b2 = mPoints.get(i + 1);

            BezierControl nc1 = b1.mControl2;
            BezierControl nc2 = b2.mControl1;

            Pair<Float, Float> dt = BezierMath.distance(point, b1, nc1, nc2, b2);
            if (dt.first < dmin) {
                dmin = dt.first;
                dtBest = dt.second;
                segmentBest = new Segment(b1, b2);
                newCross = BezierMath.bezier(b1, nc1, nc2, b2, dtBest);
            }
        }

        if (isClosed()) {
            BezierPoint b1 = mPoints.get(mPoints.size() - 1);
            BezierPoint b2 = mPoints.get(0);

            BezierControl nc1 = b1.mControl2;
            BezierControl nc2 = b2.mControl1;

            Pair<Float, Float> dt = BezierMath.distance(point, b1, nc1, nc2, b2);
            // On a tie with the best open segment, the earlier segment is kept, because the
            // comparison is strict.
            if (dt.first < dmin) {
                dtBest = dt.second;
                segmentBest = new Segment(b1, b2);
                newCross = BezierMath.bezier(b1, nc1, nc2, b2, dtBest);
            }
        }

        if (segmentBest != null && newCross != null) {
            return new BezierPosition(segmentBest, newCross, dtBest);
        } else {
            return null;
        }
    }

    /**
     * Splits the [seg] segment at t, inserting a new point before the segment's end point.
     */
    @CallSuper
    public void splitAt(Segment seg, float t) {
        if (mPoints.size() < 2) {
            return;
        }

        // De Casteljau subdivision: three lerps of the control polygon at t, then two lerps of
        // those, give the control points of both halves, and crossPoint lies on the curve at t.
        PointF p1 = seg.first;
        PointF p4 = seg.second;

        PointF cp1 = seg.first.mControl2;
        PointF cp2 = seg.second.mControl1;

        PointF crossPoint = BezierMath.bezier(p1, cp1, cp2, p4, t);
        PointF np11 = BezierMath.between(p1, cp1, t);
        PointF np22 = BezierMath.between(cp1, cp2, t);
        PointF np32 = BezierMath.between(cp2, p4, t);
        PointF np12 = BezierMath.between(np11, np22, t);
        PointF np33 = BezierMath.between(np22, np32, t);

        BezierPoint newBP = new BezierPoint(crossPoint, false);
        newBP.mControl1 = new BezierControl(newBP, np12.x, np12.y);
        newBP.mControl2 = new BezierControl(newBP, np33.x, np33.y);

        // The outer controls shrink toward the ends, and np12 and np33 become the new point's
        // inner controls, so the two halves trace the same shape as before.
        seg.first.mControl2 = new BezierControl(seg.first, np11.x, np11.y);
        seg.second.mControl1 = new BezierControl(seg.second, np32.x, np32.y);

        // Inserting at seg.second's index keeps the order; for the closed wrap segment that index
        // is 0, so the new point becomes first and still sits between the old last and old first.
        // The path is not rebuilt here.
        int index = mPoints.indexOf(seg.second);
        mPoints.add(index, newBP);
    }

    @CallSuper
    public boolean undo() {
        return true;
    }

    @CallSuper
    public void writeUndo() {
    }

    @Override
    public void draw(Canvas canvas) {
        sStrokePaint.setColor(mStrokeColor);
        sFillPaint.setColor(mFillColor);

        // Fill is drawn only for closed curves, and the stroke only when its width is at least 1;
        // the paint colours are set on every call from this curve's fields.
        if (isClosed()) {
            canvas.drawPath(getPath(), sFillPaint);
        }
        if (mStrokeWidth >= 1) {
            sStrokePaint.setStrokeWidth(mStrokeWidth);
            canvas.drawPath(getPath(), sStrokePaint);
        }
    }

    /**
     * Keeps every third point from index 0 while i < size - 4, turning the raw neighbours of each
     * kept point into its controls, then appends the remaining tail unchanged. For 10 points it
     * keeps 0 and 3 and appends 6 to 9, leaving 6 points. It needs at least one point, and mPath
     * is only reset and started here.
     */
    public void smooth() {
        List<BezierPoint> newPoints = new LinkedList<>();
        mPath.reset();
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        int i;
        for (i = 0; i < mPoints.size() - 4; i += 3) {
            BezierPoint point = mPoints.get(i);
            point.mProp = BezierPoint.PROP.NO;
            newPoints.add(point);
            if (i != 0) {
                BezierPoint bb = mPoints.get(i - 1);
                point.mControl1.set(bb.x, bb.y);
            }
            if (i != mPoints.size() - 1) {
                BezierPoint bb = mPoints.get(i + 1);
                point.mControl2.set(bb.x, bb.y);
            }
        }
        for (int j = mPoints.size() - i; j > 0; j--) {
            newPoints.add(mPoints.get(mPoints.size() - j));
        }
        mPoints = newPoints;
        // The start and end markers are reassigned after the rebuild, since kept points were all
        // set to NO.
        mPoints.get(0).mProp = BezierPoint.PROP.START;
        mPoints.get(mPoints.size() - 1).mProp = BezierPoint.PROP.END;
    }

    public boolean isEmpty() {
        return mPoints.size() == 0;
    }

    public boolean isTrivial() {
        return mPoints.size() < 2;
    }

    @Nullable
    public BezierPoint getFirstPoint() {
        if (isEmpty()) {
            return null;
        }
        return mPoints.get(0);
    }

    @Nullable
    public BezierPoint getLastPoint() {
        if (isEmpty()) {
            return null;
        }
        return mPoints.get(mPoints.size() - 1);
    }

    @Nullable
    public BezierPoint findClosestPoint(PointF position) {
        float min = Float.MAX_VALUE;
        BezierPoint best = null;
        for (BezierPoint p : mPoints) {
            float dist = p.distanceTo(position);
            if (dist < min) {
                min = dist;
                best = p;
            }
        }

        return best;
    }

    public List<BezierPoint> getPoints() {
        // The live list is returned, so changes through it alter the curve directly.
        return mPoints;
    }

    public boolean tooSmall() {
        BoundingBox bb2 = makeBoundingBox(false);
        float square = bb2.getHeight() * bb2.getWidth();
        // A box area under 9 counts as too small: 2 × 4 = 8 is true, 3 × 3 = 9 is false.
        return square < 9;
    }

    public void setFillColor(int color, boolean retainOpacity) {
        if (retainOpacity) {
            // Keeps the current alpha and takes the RGB from color: with a fill of 0x80FF0000, a
            // blue argument becomes 0x800000FF.
            mFillColor = ColorUtils.setAlphaComponent(color, getFillOpacity());
        } else {
            mFillColor = color;
        }
    }

    public void setStrokeColor(int color, boolean retainOpacity) {
        if (retainOpacity) {
            mStrokeColor = ColorUtils.setAlphaComponent(color, getStrokeOpacity());
        } else {
            mStrokeColor = color;
        }
    }

    public int getFillOpacity() {
        // Alpha is the top byte: 0x80FF0000 gives 0x80, which is 128.
        return mFillColor >> 24 & 0xFF;
    }

    public int getStrokeOpacity() {
        return mStrokeColor >> 24 & 0xFF;
    }

    public int getFillPureColor() {
        // Forces alpha to 0xFF while keeping the RGB bits.
        return mFillColor | 0xFF000000;
    }

    public int getStrokePureColor() {
        return mStrokeColor | 0xFF000000;
    }

    /**
     * Holds references to the two end points, not copies, so edits made through a Segment change
     * the curve.
     */
    public static class Segment extends Pair<BezierPoint, BezierPoint> {
        public Segment(BezierPoint p1, BezierPoint p2) {
            super(p1, p2);
        }

        @Override
        public String toString() {
            return "Segment{" +
                    "start=" + first +
                    ", end=" + second +
                    '}';
        }
    }

    public static BezierCurve makeRectangle(float x, float y, float width, float height) {
        BezierCurve bc = new BezierCurve();
        // The corners go top-left, top-right, bottom-right, bottom-left; updatePath runs while the
        // curve is still open, so the closing edge comes from setClosed's mPath.close().
        bc.mPoints.add(new BezierPoint(x, y));
        bc.mPoints.add(new BezierPoint(x + width, y));
        bc.mPoints.add(new BezierPoint(x + width, y + height));
        bc.mPoints.add(new BezierPoint(x, y + height));
        bc.updatePath(true);
        bc.setClosed(true);
        return bc;
    }

    /**
     * (x, y) is the top point, and bp2 is diam below it. The right half bends through controls at
     * x + diam/2, and the left half through controls at x - diam/2. bp3 repeats the top point to
     * end the loop, so the width comes out at about 0.75 × diam against a height of diam.
     */
    public static BezierCurve makeOval(float x, float y, float diam) {
        BezierCurve bc = new BezierCurve();
        BezierPoint bp1 = new BezierPoint(x, y);
        bp1.mControl2 = new BezierControl(bp1, x + diam / 2f, y);

        BezierPoint bp2 = new BezierPoint(x, y + diam);
        bp2.mControl2 = new BezierControl(bp2, x - diam / 2f, y + diam);
        bp2.mControl1 = new BezierControl(bp2, x + diam / 2f, y + diam);

        BezierPoint bp3 = new BezierPoint(x, y);
        bp3.mControl1 = new BezierControl(bp3, x - diam / 2f, y);

        bc.mPoints.add(bp1);
        bc.mPoints.add(bp2);
        bc.mPoints.add(bp3);
        bc.updatePath(true);
        bc.setClosed(true);

        return bc;
    }

    public static BezierCurve makeLine(float x1, float y1, float x2, float y2) {
        // An open two-point curve, so draw() strokes it and never fills it.
        BezierCurve bc = new BezierCurve();
        BezierPoint p1 = new BezierPoint(x1, y1);
        BezierPoint p2 = new BezierPoint(x2, y2);
        bc.mPoints.add(p1);
        bc.mPoints.add(p2);
        bc.updatePath(true);
        return bc;
    }

    /**
     * Nearest place on the curve found by findClosestPosition: the segment, the point on it and
     * its parameter t, ready to pass to splitAt.
     */
    public static class BezierPosition {
        public final Segment segment;
        public final PointF point;
        public final float t;
        public BezierPosition(Segment s, PointF p, float t) {
            segment = s;
            point = p;
            this.t = t;
        }

        @Override
        public String toString() {
            return "BezierPosition{" +
                    "segment=" + segment +
                    ", point=" + point +
                    ", t=" + t +
                    '}';
        }
    }

}
