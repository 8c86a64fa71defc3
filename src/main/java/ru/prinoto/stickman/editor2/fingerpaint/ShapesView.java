package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * A page of mPageW x mPageH (white, or a picture) with curves on it, fitted into the view; touches
 * go to the tool in page coordinates. The selected curve shows its points and controls.
 */
public class ShapesView extends View {

    public List<BezierCurve> mShapes = new ArrayList<>();
    public BezierTool mTool;
    public Bitmap mBackdrop;
    public int mPageW = 1, mPageH = 1;

    private final Matrix mToView = new Matrix(), mToPage = new Matrix();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapesView(Context context) {
        super(context);
    }

    public ShapesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void fit() {
        float scale = getWidth() > 0 && getHeight() > 0
                ? Math.min(getWidth() / (float) mPageW, getHeight() / (float) mPageH) : 1f;
        mToView.setScale(scale, scale);
        mToView.postTranslate((getWidth() - mPageW * scale) / 2, (getHeight() - mPageH * scale) / 2);
        mToView.invert(mToPage);
    }

    /** The page and its curves, at its own size. */
    public static void drawPage(Canvas canvas, Bitmap backdrop, List<BezierCurve> shapes, int w, int h) {
        canvas.drawColor(Color.WHITE);
        if (backdrop != null) {
            canvas.drawBitmap(backdrop, 0, 0, null);
        }
        canvas.clipRect(0, 0, w, h);
        for (BezierCurve c : shapes) {
            c.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        fit();
        canvas.drawColor(Color.GRAY);
        canvas.save();
        canvas.concat(mToView);
        drawPage(canvas, mBackdrop, mShapes, mPageW, mPageH);
        canvas.restore();
        BezierCurve selected = mTool == null ? null : mTool.getSelected();
        if (selected != null && mShapes.contains(selected)) {
            mPaint.setColor(selected.mControlsColor);
            float[] p = new float[2];
            for (PointHandler h : selected.getHandlers()) {
                PointF at = h.getPoint();
                p[0] = at.x;
                p[1] = at.y;
                mToView.mapPoints(p);
                canvas.drawCircle(p[0], p[1], 8, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTool == null) {
            return false;
        }
        fit();
        float[] p = {event.getX(), event.getY()};
        mToPage.mapPoints(p);
        mTool.onTouch(event.getActionMasked(), p[0], p[1]);
        invalidate();
        return true;
    }
}
