package ru.prinoto.stickman.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.background.PictureMoverView;

/**
 * Lies over the scene drawn through the camera: the fingers move the scene under the camera, so the
 * camera's move is the inverse of the picture's. Outlines where the scene's edges are seen.
 */
public class CameraMovingView extends PictureMoverView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mTmp = new Matrix();

    public CameraMovingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);
    }

    @Override
    public void updateMatrix(PictureMove pm) {
        pm.setMoveToMatrix(mTmp);
        mTmp.invert(mMatrix);
    }

    @Override
    protected PictureMove getMove() {
        mMatrix.invert(mTmp);
        return fromMatrix(mTmp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mScene == null) {
            return;
        }
        canvas.save();
        canvas.translate(mConstantXOffset, mConstantYOffset);
        canvas.scale(mDefaultMultiplier, mDefaultMultiplier);
        canvas.concat(mMatrix);
        canvas.drawRect(0, 0, mScene.mSize.w, mScene.mSize.h, mPaint);
        canvas.restore();
    }
}
