/*
 * Works on a shared list of BezierCurve and records undo snapshots in UndoRedoManager. Touch down
 * writes a snapshot and decides the gesture: drag a handler of the selected curve, move a curve,
 * or draw. Touch move applies the change since the last point in mLast. Up or cancel finishes a
 * new curve or refreshes the selected one, and drops the snapshot when nothing moved. mDown keeps
 * where the gesture began, for shapes spanned from it.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.List;

import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * Turns touches, in drawing coordinates, into edits of a list of curves. A touch on the selected
 * curve drags the point or control under it, bends the segment under it or moves the curve; a
 * touch on another curve selects it; anywhere else it draws a new curve in the current mode
 * (by hand, or a line, rectangle or oval spanned from the touch down to the touch up). A tiny
 * closed shape is dropped.
 */
public class BezierTool {

    public static int DEFAULT_FILL_COLOR = 0xff9ccc65;
    public static int DEFAULT_STROKE_COLOR = Color.BLACK;
    public static float DEFAULT_STROKE_WIDTH = 4;

    private static final float CATCH_RADIUS = 40;

    public enum MODE { EDIT, HAND, LINE, RECT, OVAL }

    public MODE mMode = MODE.HAND;
    public int mFillColor = DEFAULT_FILL_COLOR;

    private List<BezierCurve> mShapes;
    private final UndoRedoManager mUndo;
    private BezierCurve mSelected, mDrawing;
    private PointHandler mHandler;
    /**
     * mChanged records whether the gesture moved at all. When it did not, the undo snapshot is
     * dropped at the end.
     */
    private boolean mMovingShape, mChanged;
    private final PointF mDown = new PointF(), mLast = new PointF();

    public BezierTool(List<BezierCurve> shapes, UndoRedoManager undo) {
        mShapes = shapes;
        mUndo = undo;
    }

    public BezierCurve getSelected() {
        return mSelected;
    }

    public void select(BezierCurve curve) {
        mSelected = curve;
        if (curve != null) {
            curve.updateHandlers();
        }
    }

    public void setShapes(List<BezierCurve> shapes) {
        mShapes = shapes;
        // A curve from the old list is never left selected.
        mSelected = null;
    }

    public void onTouch(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDown.set(x, y);
                mHandler = null;
                mMovingShape = mChanged = false;
                mDrawing = null;
                // Every touch writes a snapshot, and touch up drops it again when nothing changed.
                mUndo.writeUndo(mShapes);
                if (mSelected != null) {
                    mHandler = findHandler(mSelected, x, y);
                    // Outside every handler but inside the selected curve, the touch moves the
                    // whole curve.
                    mMovingShape = mHandler == null && mSelected.containsQuick(x, y);
                }
                if (mHandler == null && !mMovingShape) {
                    select(null);
                    // The search runs from the end of the list, so a curve later in the list is
                    // found first.
                    for (int i = mShapes.size() - 1; i >= 0 && mSelected == null; i--) {
                        if (mShapes.get(i).containsQuick(x, y)) {
                            select(mShapes.get(i));
                        }
                    }
                    // A touch that selects a curve also moves it within the same gesture.
                    mMovingShape = mSelected != null;
                }
                // Hand drawing starts at once with a single point, and the curve is added to the
                // list right away so that it shows while being drawn.
                if (mSelected == null && mMode == MODE.HAND) {
                    mDrawing = new BezierCurve(mFillColor, DEFAULT_STROKE_COLOR, DEFAULT_STROKE_WIDTH);
                    mDrawing.addPoint(new BezierPoint(x, y));
                    mShapes.add(mDrawing);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move measures from the touch-down point, because mLast is set at the
                // end of every call.
                float dx = x - mLast.x, dy = y - mLast.y;
                if (mHandler != null) {
                    mSelected.moveHandler(mHandler, dx, dy);
                } else if (mMovingShape) {
                    mSelected.shiftBy(dx, dy);
                } else if (mMode == MODE.HAND && mDrawing != null) {
                    mDrawing.addPoint(new BezierPoint(x, y));
                    mDrawing.updatePath(false);
                } else if (mSelected == null && mMode != MODE.EDIT) {
                    // A spanned shape is rebuilt on each move from mDown to the touch, and the
                    // previous preview is removed first. On the first move mDrawing is null, so
                    // nothing is removed.
                    mShapes.remove(mDrawing);
                    mDrawing = spanned(x, y);
                    mShapes.add(mDrawing);
                }
                mChanged |= dx != 0 || dy != 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDrawing != null) {
                    finishDrawing();
                } else if (mSelected != null) {
                    mSelected.updatePath(true);
                    mSelected.updateHandlers();
                }
                // A tap that moved nothing, or a new shape that finishDrawing dropped, leaves no
                // undo step. A line, rectangle or oval only comes into being on a move, so a bare
                // tap draws nothing.
                if (!mChanged) {
                    mUndo.dropLast();
                }
                mHandler = null;
                mMovingShape = false;
                break;
        }
        mLast.set(x, y);
    }

    private PointHandler findHandler(BezierCurve curve, float x, float y) {
        PointF at = new PointF(x, y);
        for (PointHandler h : curve.getHandlers()) {
            if (PointF.length(h.getPoint().x - x, h.getPoint().y - y) < CATCH_RADIUS) {
                return h;
            }
        }
        return curve.catchCurve(at);
    }

    private BezierCurve spanned(float x, float y) {
        float left = Math.min(mDown.x, x), top = Math.min(mDown.y, y);
        // The box of the gesture. For example, down at (10, 10) and up at (70, 30) give left 10,
        // top 10, w 60, h 20.
        float w = Math.abs(x - mDown.x), h = Math.abs(y - mDown.y);
        BezierCurve curve;
        if (mMode == MODE.LINE) {
            curve = BezierCurve.makeLine(mDown.x, mDown.y, x, y);
        } else if (mMode == MODE.RECT) {
            curve = BezierCurve.makeRectangle(left, top, w, h);
        } else {
            float d = Math.max(w, h);
            // The oval uses the larger side. With the numbers above, d is 60 and makeOval is
            // called with (40, 10, 60).
            curve = BezierCurve.makeOval(left + d / 2, top, d);
        }
        curve.setFillColor(mFillColor, false);
        curve.updatePath(true);
        return curve;
    }

    /** A hand-drawn curve is smoothed, and closed when it ends where it began; a dot is dropped. */
    private void finishDrawing() {
        // Smoothing and closing apply only to hand curves with more than 4 points.
        if (mMode == MODE.HAND && mDrawing.getPoints().size() > 4) {
            // Closing is decided before smoothing, which can move the ends. For example, a first
            // point at (0, 0) and a last one at (30, 20) are 36 apart, less than 40, so the curve
            // is closed.
            boolean closing = mDrawing.getFirstPoint().distanceTo(mDrawing.getLastPoint()) < CATCH_RADIUS;
            mDrawing.smooth();
            if (closing) {
                mDrawing.setClosed(true);
            }
        }
        mDrawing.updatePath(true);
        if (mDrawing.isTrivial() || (mDrawing.isClosed() && mDrawing.tooSmall())) {
            mShapes.remove(mDrawing);
            // Clearing mChanged lets touch up drop the snapshot along with the dropped shape.
            mChanged = false;
        } else {
            select(mDrawing);
        }
        mDrawing = null;
    }
}
