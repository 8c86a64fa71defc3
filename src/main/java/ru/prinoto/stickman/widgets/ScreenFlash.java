/*
 * Draws a single animated circle at a given point as a short visual flash. Three preset
 * AnimatorSets, built once in init, drive the radius and alpha of the shared State object through
 * its setters, and onDraw paints the circle from that state. start picks the paint style and
 * colour for the requested type and runs the matching set. Each set's radius animator also shows
 * the view when it starts, hides it with GONE when it ends and invalidates on every frame; the
 * alpha animators carry no listeners.
 */
package ru.prinoto.stickman.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.zalivka.commons.utils.ScrProps;

public class ScreenFlash extends ImageView {

    /**
     * Ring width and starting radius, scaled by ScrProps for the screen.
     */
    private static final int STROKE_SIZE = ScrProps.scale(5);
    private static final int START_SIZE = ScrProps.scale(40);

    public enum TYPE {
        BLUE,
        RED,
        ORANGE
    }

    /**
     * Circle centre in view coordinates, set by start.
     */
    public int mY;
    public int mX;
    private AnimatorSet mOrangeAnimator;
    private AnimatorSet mRedAnimator;
    private AnimatorSet mBlueAnimator;
    private ObjectAnimator mAnimatorAlphaDisappear;
    private ObjectAnimator mAnimatorRadiusOrange;
    private ObjectAnimator mAnimatorRadiusRed;
    private ObjectAnimator mAnimatorRadiusBlue;
    private ObjectAnimator mAnimatorAlphaAppear;
    private Paint mPaint = new Paint();
    private Path mPath = new Path();
    private State mState = new State();

    /**
     * Attached only to the radius animators, so visibility follows the radius animation; in the
     * orange set the view hides at 600 ms while that set's alpha animator runs to 1000 ms.
     */
    private Animator.AnimatorListener mOnStartEndListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };


    /**
     * Alpha changes alone do not trigger a redraw; the redraw comes from the radius animator of
     * the same set ticking at the same time.
     */
    private ValueAnimator.AnimatorUpdateListener mOnUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            invalidate();
        }
    };

    public ScreenFlash(Context context) {
        super(context);
        init();
    }

    public ScreenFlash(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * ObjectAnimator finds setRadius and setAlpha on State by the property names "radius" and
     * "alpha", so renaming those setters breaks the animations at runtime.
     */
    private void init() {
        // Blue: the circle shrinks from START_SIZE to 5 px while fading in from 0 to 1, both
        // accelerating with factor 2 over 600 ms.
        mAnimatorRadiusBlue = ObjectAnimator.ofFloat(mState, "radius",
                START_SIZE, 5).setDuration(600);
        mAnimatorRadiusBlue.setInterpolator(new AccelerateInterpolator(2f));

        mAnimatorAlphaAppear = ObjectAnimator.ofFloat(mState, "alpha",
                0, 1).setDuration(600);
        mAnimatorAlphaAppear.setInterpolator(new AccelerateInterpolator(2f));

        mBlueAnimator = new AnimatorSet();
        mBlueAnimator.playTogether(mAnimatorRadiusBlue, mAnimatorAlphaAppear);

        mAnimatorRadiusBlue.addListener(mOnStartEndListener);
        mAnimatorRadiusBlue.addUpdateListener(mOnUpdateListener);

        // Red: the reverse, growing from 5 px to START_SIZE while fading out.
        mAnimatorRadiusRed = ObjectAnimator.ofFloat(mState, "radius",
                5, START_SIZE).setDuration(600);
        mAnimatorRadiusRed.setInterpolator(new AccelerateInterpolator(2f));

        mAnimatorAlphaDisappear = ObjectAnimator.ofFloat(mState, "alpha",
                1, 0f).setDuration(600);
        mAnimatorAlphaDisappear.setInterpolator(new AccelerateInterpolator(2f));

        mRedAnimator = new AnimatorSet();
        mRedAnimator.playTogether(mAnimatorRadiusRed,
                mAnimatorAlphaDisappear);

        mAnimatorRadiusRed.addListener(mOnStartEndListener);
        mAnimatorRadiusRed.addUpdateListener(mOnUpdateListener);

        // Orange: a disc shrinking from three times START_SIZE to 5 px.
        mAnimatorRadiusOrange = ObjectAnimator.ofFloat(mState, "radius",
                START_SIZE * 3, 5).setDuration(600);
        mAnimatorRadiusOrange.setInterpolator(new AccelerateInterpolator(2f));

        // The field is reassigned here, while mRedAnimator keeps the instance it was built with;
        // this one holds alpha at 1 for 1000 ms.
        mAnimatorAlphaDisappear = ObjectAnimator.ofFloat(mState, "alpha",
                1, 1f).setDuration(1000);
        mAnimatorAlphaDisappear.setInterpolator(new AccelerateInterpolator(2f));

        mOrangeAnimator = new AnimatorSet();
        mOrangeAnimator.playTogether(mAnimatorRadiusOrange,
                mAnimatorAlphaDisappear);

        mAnimatorRadiusOrange.addListener(mOnStartEndListener);
        mAnimatorRadiusOrange.addUpdateListener(mOnUpdateListener);

        // Never takes focus or clicks, so touches fall through to the views beneath the flash.
        setFocusable(false);
        setClickable(false);
    }

    /**
     * Paint settings are applied before the set starts, so the first drawn frame already uses
     * them.
     */
    public void start(int x, int y, TYPE type) {
        mX = x;
        mY = y;
        switch (type) {
            case RED:
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(STROKE_SIZE);
                mPaint.setColor(Color.parseColor("#ff4f47"));
                mRedAnimator.start();
                break;
            case BLUE:
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(STROKE_SIZE);
                mPaint.setColor(Color.parseColor("#91cbff"));
                mBlueAnimator.start();
                break;
            case ORANGE:
                // Filled rather than stroked, so the stroke width has no visible effect for this
                // type.
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setStrokeWidth(STROKE_SIZE);
                mPaint.setColor(Color.parseColor("#0079ff"));
                mOrangeAnimator.start();
                break;
        }

    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The path is reset on each draw so only the current circle is painted.
        mPath.reset();
        // State alpha in 0..1 is mapped onto the 0..255 paint alpha, e.g. 0.5 becomes 127.
        mPaint.setAlpha((int) (255 * mState.mAlpha));
        mPath.addCircle(mX, mY, mState.mRadius, Path.Direction.CCW);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Animation target; values stay at radius 0 and alpha 1 until an animator sets them.
     */
    public class State {
        float mRadius = 0;
        float mAlpha = 1;

        public void setRadius(float radius) {
            mRadius = radius;
        }

        public void setAlpha(float alpha) {
            mAlpha = alpha;
        }
    }

}
