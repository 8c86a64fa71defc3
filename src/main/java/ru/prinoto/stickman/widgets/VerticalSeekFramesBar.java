/*
 * Reuses the horizontal SeekFramesBar as a vertical strip by swapping axes at each boundary with
 * the parent class. Size, measurement and touch coordinates are passed to the parent with x and y
 * exchanged. Drawing rotates the canvas 90 degrees before the parent paints. activePointPosition
 * maps the current frame back to screen coordinates in the vertical layout.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.ScrProps;

public class VerticalSeekFramesBar extends SeekFramesBar {
  
  protected int mWidth, mHeight, mOldWidth, mOldHeight;

  public VerticalSeekFramesBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void init(Context c) {
    super.init(c);
    mFrameCurrent = BitmapFactory.decodeResource(getResources(), R.drawable.frame_stick_sel2);
  }

  @Override
  protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The parent receives height as width, so its horizontal frame layout runs along this view's
    // height. The real values are kept in the m fields.
    super.onSizeChanged(h, w, oldh, oldw);
    mWidth = w; mHeight = h; mOldWidth = oldw; mOldHeight = oldh;
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // The parent measures with swapped specs, and its measured result is swapped back before being
    // stored.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    
    // The number of visible frames comes from the height, because frames run vertically. For
    // example, a height of 500 with an offset of 20 and a spacing of 40 gives (500-40)/40 = 11. A
    // result of 0 becomes 1, which keeps the modulo in activePointPosition valid.
    WINDOW_SIZE = (int) ((float)(getHeight() - FRAMES_OFFSET_X * 2) / FRAMES_DISTANCE);
    WINDOW_SIZE = WINDOW_SIZE == 0 ? 1 : WINDOW_SIZE;
    
    if (mScene != null && updateOnLayout && !isInEditMode()) {
      updateFrames();
      refresh();
    }
  }
  
  @Override
  protected void onDraw(Canvas canvas) {

    mPaint.setTextSize(12 * ScrProps.sMetrics.scaledDensity);

    // The one-based current frame number is drawn unrotated, at the left edge and mid-height,
    // before the canvas is rotated for the parent's drawing.
    String frameNum = "" + (mScene.getCurrentIndex() + 1);

    int height = getHeight();
    float textHeight = height / 2;

    mPaint.setFakeBoldText(true);
    mPaint.setColor(getContext().getResources().getColor(com.zalivka.commons.R.color.medium_grey));
    canvas.drawText(frameNum, 10, textHeight, mPaint);
    mPaint.setFakeBoldText(false);
    
    // Rotating by 90 degrees and shifting by the view width lines the parent's horizontal drawing
    // up with the vertical strip.
    canvas.rotate(90);
    canvas.translate(0, -getWidth());

    super.onDraw(canvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
      // The event is copied with x and y swapped, so the parent handles it in its horizontal
      // coordinates. The copy is recycled afterwards, and the event is always reported as
      // consumed.
      MotionEvent swapped = MotionEvent.obtain( ev.getDownTime(),
          ev.getEventTime(),
          ev.getAction(),
          ev.getY(),
          ev.getX(), // the opposite
          ev.getMetaState());
      super.onTouchEvent(swapped);
      swapped.recycle();
      return true;
  }
  
  @Override
  public int[] activePointPosition() {
    int[] pos = new int[2];
    getLocationOnScreen(pos);

    // coordinates inside the View are calculated differently
    int x = (mScene.getCurrentIndex() % WINDOW_SIZE) * (FRAMES_DISTANCE) + FRAMES_OFFSET_X + mFrameCurrent.getWidth() / 2;
    // The frame's position inside the visible window is placed along the screen y axis. For
    // example, with index 13 and a window of 11, slot 2 is used, at 2 spacings plus the offset
    // plus half the marker width. The x axis gets the fixed offset plus half the marker height.
    pos[1] += x;
    pos[0] += FRAMES_OFFSET_Y + mFrameCurrent.getHeight() / 2;
    return pos;
  }

}
