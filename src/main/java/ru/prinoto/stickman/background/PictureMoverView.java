package ru.prinoto.stickman.background;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zalivka.commons.utils.MatrixUtils;

import ru.prinoto.stickman.units.Scene;

/**
 * Moves a picture over the scene with the fingers: one finger drags it, two pinch it larger or
 * smaller about their focus. Every change is reported to the OnTransformListener as a PictureMove.
 * The scene is shown at mDefaultMultiplier with its origin at (mConstantXOffset, mConstantYOffset).
 */
public class PictureMoverView extends View {

    public interface OnTransformListener {
        void onProgress(PictureMove pm);
    }

    public Scene mScene;
    public float mDefaultMultiplier = 1f;
    public float mConstantXOffset, mConstantYOffset;

    /** The picture's move, scene units to scene units. */
    protected final Matrix mMatrix = new Matrix();

    private OnTransformListener mListener;
    private final ScaleGestureDetector mPinch;
    private float mLastX, mLastY;

    public PictureMoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float k = detector.getScaleFactor();
                mMatrix.postScale(k, k, (detector.getFocusX() - mConstantXOffset) / mDefaultMultiplier,
                        (detector.getFocusY() - mConstantYOffset) / mDefaultMultiplier);
                onTransform();
                return true;
            }
        });
    }

    public void setOnTransformListener(OnTransformListener listener) {
        mListener = listener;
    }

    /** Shows the given move; the view keeps its own copy. */
    public void updateMatrix(PictureMove pm) {
        pm.setMoveToMatrix(mMatrix);
    }

    /** The move shown now. */
    protected PictureMove getMove() {
        return fromMatrix(mMatrix);
    }

    /** The move of a matrix made of a shift, a rotation and an even scale. */
    protected static PictureMove fromMatrix(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        PictureMove pm = new PictureMove();
        pm.mScale = MatrixUtils.getMatrixMultiplier(m);
        pm.mRotation = (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
        pm.mX = v[Matrix.MTRANS_X];
        pm.mY = v[Matrix.MTRANS_Y];
        return pm;
    }

    private void onTransform() {
        if (mListener != null) {
            mListener.onProgress(getMove());
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mPinch.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !mPinch.isInProgress()) {
                    mMatrix.postTranslate((event.getX() - mLastX) / mDefaultMultiplier, (event.getY() - mLastY) / mDefaultMultiplier);
                    onTransform();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen drags on from where it is
                int left = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(left);
                mLastY = event.getY(left);
                return true;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
