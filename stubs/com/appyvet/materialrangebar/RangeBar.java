/*
 * Stand-in for the materialrangebar library (com.appyvet:materialrangebar, not served by Maven Central):
 * a small working range bar with two pins on evenly spaced ticks, holding only what the app calls.
 */
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private final float mPad = 16 * getResources().getDisplayMetrics().density;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mTickStart = 0, mTickEnd = 5, mTickInterval = 1;
    private int mLeft, mRight = 5;
    private boolean mDragLeft;
    private OnRangeBarChangeListener mListener;

    /**
     * The attributes reach only View here, while the library's RangeBar also reads its own XML
     * attributes, such as tick start and end, from them.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    public int getLeftIndex() {
        return mLeft;
    }

    public int getRightIndex() {
        return mRight;
    }

    public void setTickStart(float start) {
        mTickStart = start;
        setPins(mLeft, mRight, false);
    }

    public void setTickEnd(float end) {
        mTickEnd = end;
        setPins(mLeft, mRight, false);
    }

    public void setTickInterval(float interval) {
        mTickInterval = interval;
        setPins(mLeft, mRight, false);
    }

    public void setRangePinsByValue(float left, float right) {
        setPins(Math.round((left - mTickStart) / mTickInterval), Math.round((right - mTickStart) / mTickInterval), true);
    }

    private int lastIndex() {
        return Math.max(0, (int) ((mTickEnd - mTickStart) / mTickInterval));
    }

    private String value(int index) {
        float v = mTickStart + index * mTickInterval;
        return v == (int) v ? String.valueOf((int) v) : String.valueOf(v);
    }

    /** Clamps both pins to the ticks, the right one never left of the left one. */
    private void setPins(int left, int right, boolean notify) {
        mLeft = Math.max(0, Math.min(left, lastIndex()));
        mRight = Math.max(mLeft, Math.min(right, lastIndex()));
        invalidate();
        if (notify && mListener != null) {
            mListener.onRangeChangeListener(this, mLeft, mRight, value(mLeft), value(mRight));
        }
    }

    private float step() {
        return lastIndex() == 0 ? 1 : (getWidth() - 2 * mPad) / lastIndex();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int tick = Math.round((event.getX() - mPad) / step());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the nearer pin follows the finger; on a tie, the left one when the tick is left of it
                mDragLeft = Math.abs(tick - mLeft) < Math.abs(tick - mRight) || tick < mLeft;
                getParent().requestDisallowInterceptTouchEvent(true);
                // and moves it at once
            case MotionEvent.ACTION_MOVE:
                if (mDragLeft && tick != mLeft) {
                    setPins(Math.min(tick, mRight), mRight, true);
                } else if (!mDragLeft && tick != mRight) {
                    setPins(mLeft, Math.max(tick, mLeft), true);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        mPaint.setStrokeWidth(mPad / 8);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(mPad, y, getWidth() - mPad, y, mPaint);
        for (int i = 0; i <= lastIndex(); i++) {
            canvas.drawCircle(mPad + i * step(), y, mPad / 8, mPaint);
        }
        mPaint.setColor(0xff0079ff);
        canvas.drawLine(mPad + mLeft * step(), y, mPad + mRight * step(), y, mPaint);
        canvas.drawCircle(mPad + mLeft * step(), y, mPad / 2, mPaint);
        canvas.drawCircle(mPad + mRight * step(), y, mPad / 2, mPaint);
    }
}
