/*
 * Draws the scene's current frame, and unless preview mode is on, turns single touches into edits
 * and two-finger pinches into zoom. Scene points reach the screen through sceneMatrix: first the
 * camera's inverse when mApplyCamera is set, then sceneScale() (mDefaultMultiplier times pinch
 * zoom), then the constant offset plus pan. onTouchEvent maps each touch back through the inverse
 * of that matrix. startDrag, drag and endDrag share mDrag, mDragUnit, mDragPoint and mMoved across
 * one gesture. updateViewportProps fits the scene to the view and clears zoom and pan, and
 * resetViewport pins the origin and stops later refits.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zalivka.commons.utils.ScrProps;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.MainTutorial;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.Drawers;
import ru.prinoto.stickman.units.handlers.ui.AbstractHandler;
import ru.prinoto.stickman.utils.MathUtils;

/**
 * Draws frame() of the scene and, unless in preview mode, turns touches into edits of it: a point
 * dragged turns its bone (Unit.move), the handles of the selected unit move, rotate and scale it, a
 * tap selects a unit, the empty space pans and pinches the view. The camera move of a frame is the
 * camera's rectangle in scene coordinates, so applying the camera draws through its inverse.
 */
public class StickmanView extends View {

    /**
     * Hit radius in view pixels for handles and points; point distances in scene units are
     * multiplied by sceneScale() before they are compared with it.
     */
    private static final float TOUCH_RADIUS = ScrProps.scale(24);
    /**
     * Grid spacing in scene units; the lines start one step in, so none is drawn on the scene's
     * edges.
     */
    private static final int GRID_STEP = 50;

    protected Scene mScene;

    /** Scene units to pixels. The fit sets it on a view that has a size. */
    public float mDefaultMultiplier = 1f;
    /** Where the scene's origin sits in the view, in pixels. */
    public float mConstantXOffset, mConstantYOffset;

    /**
     * Drawing options read by drawFrame: apply the camera, clip to the scene, dim outside the
     * scene, outline it, and draw that outline bold.
     */
    public boolean mApplyCamera, mClipMovieArea, mDrawBound = true, mDrawBoundFrame, mBoldBoundFrame;
    public boolean mNoBackground, mIsItemPreview;
    public boolean mUseHandlers = true, mAllowGestures = true, mAllowSceneMovements = true;

    private boolean mPreviewMode;
    /**
     * While mFit is set, onSizeChanged and setScene refit at mFitFactor; resetViewport clears it.
     */
    private boolean mFit = true;
    private float mFitFactor = 1f;
    /**
     * Pinch zoom multiplies mDefaultMultiplier, and the pans are view pixels added to the constant
     * offsets.
     */
    private float mZoom = 1f, mPanX, mPanY;

    /**
     * Shared scratch: sceneMatrix and cameraMatrix return these same instances, so a result is
     * only valid until the next call.
     */
    private final Matrix mSceneMatrix = new Matrix();
    private final Matrix mCamera = new Matrix();
    private final Matrix mTmp = new Matrix();
    private final Paint mPaint = new Paint();

    private enum Drag { NONE, POINT, MOVE, ROTATE, SCALE, PAN }
    /**
     * Set on ACTION_DOWN by startDrag; it decides what each later ACTION_MOVE does.
     */
    private Drag mDrag = Drag.NONE;
    private Unit mDragUnit;
    private UPoint mDragPoint;
    /**
     * Becomes true on the first real move, so undo is written once per gesture and a plain tap
     * finishes no move.
     */
    private boolean mMoved;
    /**
     * Previous touch in scene units (mLastX/Y) and in view pixels (mLastViewX/Y); drag works from
     * the difference to these.
     */
    private float mLastX, mLastY, mLastViewX, mLastViewY;
    /**
     * Created on the first touch, and only when gestures are allowed.
     */
    private ScaleGestureDetector mPinch;

    public StickmanView(Context context) {
        super(context);
    }

    public StickmanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In preview mode onDraw leaves out the editing overlays and onTouchEvent ignores touches.
     */
    public void setPreviewMode(boolean preview) {
        mPreviewMode = preview;
        invalidate();
    }

    /**
     * Refits only while fitting is on; after resetViewport the pinned origin stays.
     */
    public void setScene(Scene scene) {
        mScene = scene;
        if (mFit) {
            updateViewportProps();
        }
        invalidate();
    }

    public Scene getScene() {
        return mScene;
    }

    /** The frame drawn and edited. */
    public Frame frame() {
        // Null without a scene; onDraw and onTouchEvent return early when this is null.
        return mScene == null ? null : mScene.currentFrame();
    }

    public float sceneScale() {
        return mDefaultMultiplier * mZoom;
    }

    public void updateViewportProps() {
        updateViewportProps(getWidth(), getHeight(), mFitFactor);
    }

    /**
     * Fits the scene into w x h at fraction f of the room, centred, and keeps doing so on later size
     * changes. Without a size the scene is drawn at mDefaultMultiplier from the origin.
     */
    public void updateViewportProps(int w, int h, float f) {
        // Any fit drops the user's pinch zoom and pan.
        mFit = true;
        mFitFactor = f;
        mZoom = 1f;
        mPanX = mPanY = 0;
        // Without a scene only mFit and the factor are stored; setScene then fits with the view's
        // current size.
        if (mScene == null) {
            return;
        }
        if (w > 0 && h > 0) {
            // The smaller ratio makes the whole scene fit, and the leftover room is split evenly.
            // E.g. a 1000x500 scene in a 500x500 view at f=1 gives min(0.5, 1) = 0.5 and offsets
            // (0, 125).
            mDefaultMultiplier = Math.min(w / (float) mScene.mSize.w, h / (float) mScene.mSize.h) * f;
            mConstantXOffset = (w - mScene.mSize.w * mDefaultMultiplier) / 2;
            mConstantYOffset = (h - mScene.mSize.h * mDefaultMultiplier) / 2;
        } else {
            // With no size the multiplier is left as it was, and only the origin moves to the
            // corner.
            mConstantXOffset = mConstantYOffset = 0;
        }
    }

    public void fitSceneIntoScreen() {
        updateViewportProps(getWidth(), getHeight(), 1f);
        invalidate();
    }

    /** Draws at mDefaultMultiplier with the origin at (x, y), no longer fitting. */
    public void resetViewport(int x, int y) {
        // Layout is requested because onMeasure sizes the view from the scene size times
        // mDefaultMultiplier.
        mFit = false;
        mZoom = 1f;
        mPanX = mPanY = 0;
        mConstantXOffset = x;
        mConstantYOffset = y;
        requestLayout();
    }

    /** Carries the selected unit over to the frame now shown. */
    public void onFrameChanged(int oldIndex, int newIndex) {
        // The selection is found again by exact name, and a null old frame counts as no selection.
        // If the new frame has no unit of that name, select(null) clears its selection.
        Frame old = mScene.getFrameByIndex(oldIndex);
        Unit selected = old == null ? null : old.getSelected();
        // Nothing needs carrying when the old index still shows the same frame.
        if (selected != null && old != frame()) {
            select(frame().findUnitByExactName(selected.getName()));
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Asks for the scene at mDefaultMultiplier, e.g. 800x600 at 0.5 gives 400x300, and
        // resolveSize then fits that to the parent's measure specs.
        int w = mScene == null ? 0 : (int) (mScene.mSize.w * mDefaultMultiplier);
        int h = mScene == null ? 0 : (int) (mScene.mSize.h * mDefaultMultiplier);
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A fitting view refits on every size change, which also resets zoom and pan.
        if (mFit) {
            updateViewportProps(w, h, mFitFactor);
        }
    }

    /** Scene to view pixels for the frame, the camera included when it is applied. */
    private Matrix sceneMatrix(Frame frame) {
        // Order matters: the camera's inverse acts in scene units, then the scale, then the
        // translation in view pixels, matching onDraw plus drawFrame.
        mSceneMatrix.set(cameraMatrix(frame));
        mSceneMatrix.postScale(sceneScale(), sceneScale());
        mSceneMatrix.postTranslate(mConstantXOffset + mPanX, mConstantYOffset + mPanY);
        return mSceneMatrix;
    }

    private Matrix cameraMatrix(Frame frame) {
        // Identity when the camera is not applied.
        mCamera.reset();
        if (mApplyCamera) {
            mTmp.reset();
            // The camera move describes the camera rectangle in scene space, so its inverse brings
            // that rectangle onto the scene area. If it cannot be inverted, Matrix.invert returns
            // false and leaves mCamera as the identity.
            frame.mCameraMove.setMoveToMatrix(mTmp);
            mTmp.invert(mCamera);
        }
        return mCamera;
    }

    /**
     * Maps a scene point to view pixels through the same matrix used for drawing, so startDrag can
     * test handles in screen distance.
     */
    public float[] mapToView(float x, float y) {
        float[] p = {x, y};
        sceneMatrix(frame()).mapPoints(p);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mScene == null || frame() == null) {
            return;
        }
        canvas.drawColor(StickmanApp.AppSettings.DEFAULT_EDITOR_BG_COLOR);
        canvas.save();
        // The offset and scale here, plus the camera applied inside drawFrame, equal sceneMatrix,
        // so touches mapped back by its inverse land where things are drawn.
        canvas.translate(mConstantXOffset + mPanX, mConstantYOffset + mPanY);
        canvas.scale(sceneScale(), sceneScale());
        drawFrame(canvas, frame(), !mPreviewMode);
        canvas.restore();
    }

    public Bitmap makeBitmapFromCurrentFrame(float scale) {
        // Each side is at least 1 because Bitmap.createBitmap rejects zero sizes; e.g. scale 0.001
        // on a 640-wide scene gives 0.64, cast to 0, raised to 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (mScene.mSize.w * scale)),
                Math.max(1, (int) (mScene.mSize.h * scale)), Bitmap.Config.ARGB_8888);
        makeBitmapFromCurrentFrame(scale, bitmap);
        return bitmap;
    }

    /** Renders frame() into target, scene origin at its corner; works unattached, at any view size. */
    public void makeBitmapFromCurrentFrame(float scale, Bitmap target) {
        // No view offset, zoom or pan apply here, only scale. With edit false there are no
        // overlays or onion skins, but the camera still applies when mApplyCamera is set.
        Canvas canvas = new Canvas(target);
        canvas.drawColor(Color.WHITE);
        canvas.scale(scale, scale);
        drawFrame(canvas, frame(), false);
    }

    /** The canvas maps scene units (before the camera) on entry. */
    private void drawFrame(Canvas canvas, Frame frame, boolean edit) {
        StickmanApp.AppSettings settings = StickmanApp.getSettings();
        int w = mScene.mSize.w, h = mScene.mSize.h;
        // The outer save holds the clip to the movie area. The inner save holds the camera, so
        // after its restore the grid, camera outline and bounds are drawn in scene units without
        // the camera.
        canvas.save();
        if (mClipMovieArea) {
            canvas.clipRect(0, 0, w, h);
        }
        canvas.save();
        canvas.concat(cameraMatrix(frame));
        // White replaces the background when backgrounds are off, for item previews, or when
        // editing with backgrounds hidden in settings.
        if (mNoBackground || mIsItemPreview || (edit && !settings.mShowBg)) {
            canvas.drawColor(Color.WHITE);
        } else {
            BackgroundData.BgDrawer.draw(frame.getBg(), canvas, frame.mBgMove, mScene, null, null);
        }
        // Snapshot of the full canvas matrix, scene to pixels including the camera, handed to
        // every drawer.
        Matrix matrix = canvas.getMatrix();
        if (edit) {
            // Onion skin draws up to that many earlier frames, the farthest first and faintest.
            // E.g. 2 draws the frame two back at alpha 50, then the one just before at alpha 100.
            // Indexes for which getFrameByIndex returns null are skipped.
            int onion = onionFrames(settings.mOnion);
            for (int i = onion; i > 0; i--) {
                Frame before = mScene.getFrameByIndex(mScene.getIndexOf(frame) - i);
                if (before != null) {
                    canvas.saveLayerAlpha(null, 100 / i);
                    for (Unit u : before.getUnits()) {
                        Drawers.of(u).draw(u, canvas, null, matrix, false, true);
                    }
                    canvas.restore();
                }
            }
        }
        // The current frame's units are drawn after the onion layers, so they lie on top.
        for (Unit u : frame.getUnits()) {
            Drawers.of(u).draw(u, canvas, null, matrix, edit, false);
        }
        if (edit) {
            drawEditing(canvas, frame, matrix, settings);
        }
        canvas.restore();

        mPaint.reset();
        mPaint.setStyle(Paint.Style.STROKE);
        if (edit && settings.mShowGrid) {
            mPaint.setColor(0x40000000);
            for (int x = GRID_STEP; x < w; x += GRID_STEP) {
                canvas.drawLine(x, 0, x, h, mPaint);
            }
            for (int y = GRID_STEP; y < h; y += GRID_STEP) {
                canvas.drawLine(0, y, w, y, mPaint);
            }
        }
        // The camera outline is drawn only when the view isn't already looking through the camera.
        // The scene rectangle mapped by the camera move gives the outline, and an identity move is
        // skipped.
        if (edit && settings.mShowCamera && !mApplyCamera) {
            frame.mCameraMove.setMoveToMatrix(mTmp);
            if (!mTmp.isIdentity()) {
                RectF camera = new RectF(0, 0, w, h);
                mTmp.mapRect(camera);
                mPaint.setColor(Color.BLUE);
                canvas.drawRect(camera, mPaint);
            }
            mTmp.reset();
        }
        if (mDrawBound && !mClipMovieArea && !mIsItemPreview) {
            canvas.save();
            // Clipping to everything outside the scene rectangle dims only the area around it.
            canvas.clipRect(0, 0, w, h, Region.Op.DIFFERENCE);
            canvas.drawColor(0x50000000);
            canvas.restore();
        }
        if (mDrawBoundFrame) {
            mPaint.setColor(Color.DKGRAY);
            // In onDraw, dividing by sceneScale keeps the outline 1 pixel wide, or
            // ScrProps.scale(3) when bold, on screen at any zoom.
            mPaint.setStrokeWidth((mBoldBoundFrame ? ScrProps.scale(3) : 1) / sceneScale());
            canvas.drawRect(0, 0, w, h, mPaint);
        }
        canvas.restore();
    }

    /** Skeletons, the selected unit's box and handles, in scene units. */
    private void drawEditing(Canvas canvas, Frame frame, Matrix matrix, StickmanApp.AppSettings settings) {
        Unit selected = frame.getSelected();
        for (Unit u : frame.getUnits()) {
            AbstractDrawer drawer = Drawers.of(u);
            mPaint.reset();
            mPaint.setAntiAlias(true);
            // The last argument is true for every unit except the selected one, and false for all
            // units when nothing is selected.
            drawer.drawSkeleton(u, canvas, mPaint, selected != null && selected != u);
            // The selected unit always gets its box; with settings.mBb every unit does.
            if (u == selected || settings.mBb) {
                drawer.drawBoundingBox(u, canvas, mPaint);
            }
        }
        if (handlesShown(selected)) {
            for (AbstractHandler handler : handlers(selected)) {
                Drawers.ofHandler().draw(handler, canvas, matrix);
            }
        }
    }

    /** A setting value is the number of frames before this one shown faded; anything else, none. */
    private static int onionFrames(String mode) {
        // E.g. "2" gives two onion frames, text that isn't a number gives 0, and a negative number
        // draws none because the loop needs i > 0.
        try {
            return Integer.parseInt(mode);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean handlesShown(Unit unit) {
        return mUseHandlers && !mIsItemPreview && unit != null && unit.hasHandlers();
    }

    private static AbstractHandler[] handlers(Unit unit) {
        // The order must match the Drag kinds in startDrag: move, rotate, scale.
        return new AbstractHandler[]{unit.getMoveHandler(), unit.getRotateHandler(), unit.getScaleHandler()};
    }

    /**
     * Null clears the frame's selection. Otherwise the unit gets its handles and a fresh box, so
     * the handles sit on its current corners.
     */
    private void select(Unit unit) {
        if (unit == null) {
            frame().unselectAll();
            return;
        }
        unit.select();
        unit.ensureHandlers();
        unit.updateBoundingBox();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false in preview mode or without a frame lets the touch pass on to other
        // views.
        if (mPreviewMode || frame() == null) {
            return false;
        }
        if (mAllowGestures) {
            if (mPinch == null) {
                mPinch = new ScaleGestureDetector(getContext(), new PinchListener());
            }
            mPinch.onTouchEvent(event);
        }
        // A second finger ends any drag, so a pinch never also moves a point. The detector above
        // still received this event.
        if (event.getPointerCount() > 1) {
            endDrag();
            return true;
        }
        float[] p = {event.getX(), event.getY()};
        // The touch is mapped into scene units through the inverse of the drawing matrix.
        sceneMatrix(frame()).invert(mTmp);
        mTmp.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event.getX(), event.getY(), p[0], p[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                drag(event.getX(), event.getY(), p[0], p[1]);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Stored after the event is handled, so the next drag sees this position as the previous
        // one.
        mLastX = p[0];
        mLastY = p[1];
        mLastViewX = event.getX();
        mLastViewY = event.getY();
        invalidate();
        return true;
    }

    /**
     * Priority runs handles first, then the nearest point, then unit selection, and panning only
     * when nothing ends up selected.
     */
    private void startDrag(float vx, float vy, float x, float y) {
        Frame frame = frame();
        Unit selected = frame.getSelected();
        mDrag = Drag.NONE;
        mMoved = false;
        if (handlesShown(selected)) {
            Drag[] kinds = {Drag.MOVE, Drag.ROTATE, Drag.SCALE};
            AbstractHandler[] handlers = handlers(selected);
            // The first handle whose anchor lies within TOUCH_RADIUS view pixels of the touch
            // wins, in move, rotate, scale order.
            for (int i = 0; i < handlers.length && mDrag == Drag.NONE; i++) {
                float[] at = mapToView(handlers[i].getPoints().get(0).x, handlers[i].getPoints().get(0).y);
                if (Math.hypot(at[0] - vx, at[1] - vy) < TOUCH_RADIUS) {
                    mDrag = kinds[i];
                    mDragUnit = selected;
                }
            }
        }
        if (mDrag != Drag.NONE) {
            return;
        }
        UPoint nearest = frame.findNearestPoint(x, y);
        // Scene distance times sceneScale gives view pixels; e.g. a point 10 units away at scale 2
        // is 20 pixels away and is hit within a 24-pixel radius.
        if (nearest != null && Math.hypot(nearest.x - x, nearest.y - y) * sceneScale() < TOUCH_RADIUS) {
            mDrag = Drag.POINT;
            mDragPoint = nearest;
            mDragUnit = nearest.getHostUnit();
            select(mDragUnit);
            frame.selectPoint(nearest);
            return;
        }
        // A miss on points clears the point selection. select then takes whatever
        // findUnitContainingPoint returns, so null clears the unit selection.
        frame.selectPoint(null);
        select(frame.findUnitContainingPoint(new UPoint(x, y), selected, true));
        // Only a touch that leaves nothing selected pans, and only when scene movements are
        // allowed.
        if (frame.getSelected() == null && mAllowSceneMovements) {
            mDrag = Drag.PAN;
        }
    }

    private void drag(float vx, float vy, float x, float y) {
        if (mDrag == Drag.NONE) {
            return;
        }
        // Panning adds view-pixel deltas and writes no undo.
        if (mDrag == Drag.PAN) {
            mPanX += vx - mLastViewX;
            mPanY += vy - mLastViewY;
            return;
        }
        // Undo is written before the first change of the gesture only, so a tap writes none and a
        // long drag writes one.
        if (!mMoved) {
            mScene.writeUndo();
            mMoved = true;
        }
        UPoint base = mDragUnit.getBasePoint();
        switch (mDrag) {
            case POINT:
                mDragUnit.move(mDragPoint, x, y);
                // When a base point of a unit whose isStraying() is true is dragged, the frame's
                // exposeMPoints and exposeSPoint are switched on; endDrag switches them off.
                if (mDragPoint.isBase() && mDragUnit.isStraying()) {
                    frame().exposeMPoints(true);
                    frame().exposeSPoint(true);
                }
                break;
            case MOVE:
                // Moves the base point by the scene delta since the last event.
                mDragUnit.move(base, base.x + x - mLastX, base.y + y - mLastY);
                break;
            case ROTATE:
                // The turn is the change in the touch's angle around the base point; it goes
                // through Math.toDegrees before rotate.
                double turn = MathUtils.getAngle(base.x, base.y, x, y) - MathUtils.getAngle(base.x, base.y, mLastX, mLastY);
                mDragUnit.mState.rotate((float) Math.toDegrees(turn), base.x, base.y);
                break;
            case SCALE:
                // Scales by the ratio of distances from the base point; e.g. 20 to 30 units scales
                // by 1.5. When either distance is 1 unit or less, the step is skipped, so the
                // ratio never jumps near a zero divisor.
                double before = Math.hypot(mLastX - base.x, mLastY - base.y);
                double after = Math.hypot(x - base.x, y - base.y);
                if (before > 1 && after > 1) {
                    mDragUnit.scaleBy((float) (after / before), true);
                }
                break;
        }
        // Refreshing the box keeps the handles on the unit's current corners.
        mDragUnit.updateBoundingBox();
    }

    private void endDrag() {
        if (mMoved) {
            // Only a base point that was actually dragged tries to attach. The vibration needs
            // both a successful attach and vibration enabled in settings.
            if (mDrag == Drag.POINT && mDragPoint.isBase() && mDragUnit.attemptAttach() && StickmanApp.getSettings().mVibrate) {
                StickmanApp.vibrate(30);
            }
            // onFinishMove goes to the dragged unit's root master, after any attach.
            mDragUnit.getRootMaster().onFinishMove();
            if (mDrag == Drag.POINT) {
                EventBus.getDefault().post(new MainTutorial.BoneMovedEvent());
            }
        }
        // Any drag kind, panning included, switches the exposed points off again.
        if (mDrag != Drag.NONE && frame() != null) {
            frame().exposeMPoints(false);
            frame().exposeSPoint(false);
        }
        mDrag = Drag.NONE;
        mMoved = false;
        mDragUnit = null;
        mDragPoint = null;
    }

    private class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom is clamped to 0.5..5, and factor is the change actually applied; e.g. 4.8 times
            // 1.25 would be 6, is clamped to 5, so factor is about 1.04.
            float zoom = Math.max(0.5f, Math.min(5f, mZoom * detector.getScaleFactor()));
            float factor = zoom / mZoom;
            mZoom = zoom;
            // Keeps the scene point under the focus still by scaling its distance from the origin.
            // E.g. focus x 300, origin at 100, factor 2 moves the origin to 300 - 200*2 = -100.
            mPanX = detector.getFocusX() - (detector.getFocusX() - mConstantXOffset - mPanX) * factor - mConstantXOffset;
            mPanY = detector.getFocusY() - (detector.getFocusY() - mConstantYOffset - mPanY) * factor - mConstantYOffset;
            invalidate();
            return true;
        }
    }
}
