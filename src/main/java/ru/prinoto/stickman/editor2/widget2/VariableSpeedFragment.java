package ru.prinoto.stickman.editor2.widget2;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalivka.animatioo.R;

/**
 * The variable-speed editor. A scene keeps one pivot point per frame: the speed multiplier of the
 * in-betweens from that frame to the next. The screen shows one bar per pair of frames, as tall as
 * its multiplier; dragging a bar sets it, and the pair being played is highlighted.
 */
public class VariableSpeedFragment extends Fragment {

    public static final float MIN_SPEED = 0.1f;
    public static final float MAX_SPEED = 4f;

    public static class PivotPoint {
        public float mSpeed = 1f;
    }

    /** The edited points; they reach the scene only when the host applies them. */
    public PivotPoint[] mPivotPoints;

    public int mHlFrame;

    /** Gets an empty message on every edit. */
    public Handler mEventHandler;

    /** Set once the user has changed a point. */
    public boolean mTampered;

    private boolean mPreparing = true;

    private TextView mLabel;

    private Bars mBars;

    /**
     * Keeps the points of the frames that remain; frames without one get speed 1. Null gives all
     * new points.
     */
    public static PivotPoint[] changeLength(PivotPoint[] pts, int framesNumber) {
        PivotPoint[] res = new PivotPoint[framesNumber];
        for (int i = 0; i < framesNumber; i++) {
            res[i] = pts != null && i < pts.length && pts[i] != null ? pts[i] : new PivotPoint();
        }
        return res;
    }

    public static float[] getSpeedValues(PivotPoint[] pts, int framesNumber) {
        PivotPoint[] points = changeLength(pts, framesNumber);
        float[] res = new float[framesNumber];
        for (int i = 0; i < framesNumber; i++) {
            res[i] = points[i].mSpeed;
        }
        return res;
    }

    /**
     * Returns the points sized to the frames, for the scene; the fragment edits its own copy of them.
     */
    public PivotPoint[] setPivotPoints(PivotPoint[] pts, int framesNumber, boolean tampered) {
        PivotPoint[] res = changeLength(pts, framesNumber);
        mPivotPoints = changeLength(null, framesNumber);
        for (int i = 0; i < framesNumber; i++) {
            mPivotPoints[i].mSpeed = res[i].mSpeed;
        }
        mTampered = tampered;
        updateUI();
        return res;
    }

    public void hlFrame(int originFrameIndex) {
        mHlFrame = originFrameIndex;
        updateUI();
    }

    /** While the movie is being made the bars are greyed and take no touches. */
    public void setPreparingStatus(boolean preparing) {
        mPreparing = preparing;
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.var_speed_fragment, container, false);
        mLabel = v.findViewById(R.id.var_speed_label);
        mBars = v.findViewById(R.id.var_speed_bars);
        mBars.mOwner = this;
        updateUI();
        return v;
    }

    private int pairs() {
        return Math.max(mPivotPoints.length - 1, 1);
    }

    private void updateUI() {
        if (mLabel == null || mPivotPoints == null || !isAdded()) {
            return;
        }
        int i = Math.min(mHlFrame, pairs() - 1);
        mLabel.setText(mPreparing ? getString(R.string.preparing)
                : getString(R.string.var_speed_value, i + 1, i + 2, mPivotPoints[i].mSpeed));
        mBars.invalidate();
    }

    /** x and y are fractions of the bars' width and height; the top is MAX_SPEED. */
    private boolean onBarTouched(float x, float y) {
        if (mPreparing || mPivotPoints == null) {
            return false;
        }
        int i = Math.min(Math.max((int) (x * pairs()), 0), pairs() - 1);
        float speed = Math.round(MAX_SPEED * (1 - y) * 10) / 10f;
        mPivotPoints[i].mSpeed = Math.min(Math.max(speed, MIN_SPEED), MAX_SPEED);
        mHlFrame = i;
        mTampered = true;
        if (mEventHandler != null) {
            mEventHandler.sendEmptyMessage(0);
        }
        updateUI();
        return true;
    }

    public static class Bars extends View {

        private VariableSpeedFragment mOwner;

        private final Paint mPaint = new Paint();

        public Bars(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mOwner == null || mOwner.mPivotPoints == null) {
                return;
            }
            int n = mOwner.pairs();
            float w = getWidth() / (float) n;
            for (int i = 0; i < n; i++) {
                mPaint.setColor(mOwner.mPreparing ? Color.LTGRAY : i == Math.min(mOwner.mHlFrame, n - 1) ? 0xffff7100 : Color.GRAY);
                float top = getHeight() * (1 - mOwner.mPivotPoints[i].mSpeed / MAX_SPEED);
                canvas.drawRect(i * w + 1, top, (i + 1) * w - 1, getHeight(), mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return mOwner != null && mOwner.onBarTouched(event.getX() / getWidth(), event.getY() / getHeight());
        }
    }
}
