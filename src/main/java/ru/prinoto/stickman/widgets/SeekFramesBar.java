/*
 * Shows a horizontal strip of frame markers for a scene, one page at a time, and lets the user
 * pick a frame by touch. Frame indices are split into consecutive windows whose size is derived
 * from the view width in onLayout. refresh finds the window holding the scene's current frame and
 * precomputes marker centres for hit-testing. A touch, page step or double tap resolves to an
 * index within the current window, which setActiveFrameIndex turns into an absolute frame number
 * and reports to the listener. Drawing follows the scene's current index and selected range rather
 * than the bar's own index, and double taps need a host context implementing IRangeDialog.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.units.Scene;

public class SeekFramesBar extends ImageView {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser);
    }

    /**
     * Markers per page, recomputed in onLayout and never below 1.
     */
    protected int WINDOW_SIZE = 1;

    protected Bitmap mFrameCurrent;
    protected Scene mScene;
    protected final int FRAMES_OFFSET_X = ScrProps.scale(5);
    /**
     * Vertical offset that centres the marker bitmaps; set in init.
     */
    protected int FRAMES_OFFSET_Y;
    protected int FRAMES_DISTANCE = ScrProps.scale(12);
    private Bitmap mFrameSelected;
    private Bitmap mFrame;
    /**
     * Centre x of each marker in the current window, used by findNearestIndexByX.
     */
    private int[] mIndexXes;
    private int mActiveFrameIndex = 0;
    private OnSeekBarChangeListener mCallback;
    /**
     * Pages of consecutive frame indices built by updateFrames.
     */
    private List<int[]> mWindows = new LinkedList<>();
    private int[] mCurWindow;
    private int mCurWindowIndex;
    private GestureDetector mGestureDetector;

    protected Paint mPaint = new Paint();

    public boolean mAllowGestures = true;

    public SeekFramesBar(Context context) {
        super(context);
        init(context);
    }

    public SeekFramesBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Marks the bar for rebuilding on the next layout; nothing is recalculated immediately.
     */
    public void setScene(Scene scene) {
        mScene = scene;
        updateOnLayout = true;
    }

    /**
     * Rebuilds the windows from scratch. The loop runs frames/WINDOW_SIZE + 1 times and drops
     * empty results: with 25 frames and a size of 10 it yields 0-9, 10-19 and 20-24, and with 20
     * frames the third pass gives an empty array that is skipped.
     */
    public void updateFrames() {
        int framesNum = mScene.getFramesNumber();

        int[] frames = new int[framesNum];
        for (int i = 0; i < framesNum; i++) {
            frames[i] = i;
        }

        mWindows.clear();

        for (int i =0; i < frames.length / WINDOW_SIZE + 1; i++) {
            int[] window = subarray(frames, i * WINDOW_SIZE, (i + 1) * WINDOW_SIZE);
            if (window != null && window.length != 0) {
                mWindows.add(window);
            }
        }

        invalidate();
    }

    public void refresh() {

        updateFrames();

        // Locates the window holding the current frame. If none does, e.g. with zero frames,
        // mCurWindow stays null and the centres and active index are left as they were.
        int curIndex = mScene.getCurrentIndex();
        mCurWindow = null;
        for (int i = 0; i < mWindows.size(); i++) {
            int[] sub = mWindows.get(i);
            if (contains(sub, curIndex)) {
                mCurWindow = sub;
                mCurWindowIndex = i;
                break;
            }
        }

        if (mCurWindow == null) {
            return;
        }

        // Because i is below WINDOW_SIZE, i % WINDOW_SIZE equals i. With an offset of 5, a spacing
        // of 12 and a 14 px wide bitmap, the centres are 12, 24, 36 and so on.
        mIndexXes = new int[mCurWindow.length];
        for (int i =0; i < mIndexXes.length; i++) {
            int x = FRAMES_OFFSET_X + i % WINDOW_SIZE * FRAMES_DISTANCE + mFrameCurrent.getWidth() / 2;
            mIndexXes[i] = x;
        }

        // Passes the offset within the window; setActiveFrameIndex adds the window start back, so
        // the listener receives the absolute current index with fromUser false.
        mActiveFrameIndex = mScene.getCurrentIndex();
        setActiveFrameIndex(mActiveFrameIndex - mCurWindow[0], false);
    }

    /**
     * onLayout rebuilds the pages only while this is true; setScene raises it.
     */
    boolean updateOnLayout = true;

    protected void init(Context cnt) {
        mPaint.setAntiAlias(true);

        try {
            mFrameCurrent = BitmapFactory.decodeResource(getResources(), R.drawable.frame_stick_sel);
            mFrame = BitmapFactory.decodeResource(getResources(), R.drawable.frame_stick_notsel);
            mFrameSelected = BitmapFactory.decodeResource(getResources(), R.drawable.frame_stick_hl);
            // Centres the marker bitmap within the frame_navig_btn height, e.g. a 48 px dimension
            // and a 20 px bitmap give 14.
            FRAMES_OFFSET_Y = (int) ((getResources().getDimension(R.dimen.frame_navig_btn) - mFrame.getHeight()) / 2);
            // The gesture detector, and with it double-tap handling, exists only when the context
            // implements IRangeDialog, because onDoubleTap casts the context to it.
            if (cnt instanceof IRangeDialog) {
                mGestureDetector = new GestureDetector(getContext(), new SeekBarGestureListener());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Counts the markers that fit between the side offsets, e.g. a 130 px wide view with
        // offset 5 and spacing 12 gives (130 - 10) / 12 = 10; a narrower view falls back to 1.
        WINDOW_SIZE = (int) ((float) (getWidth() - FRAMES_OFFSET_X * 2) / (float) FRAMES_DISTANCE);
        WINDOW_SIZE = WINDOW_SIZE == 0 ? 1 : WINDOW_SIZE;

        // Recalculating here keeps the pages in step with the window size just derived from the
        // current width.
        if (mScene != null && updateOnLayout && !isInEditMode()) {
            updateFrames();
            refresh();
        }
    }

    /**
     * Returns the position within the current window of the closest marker centre, or -1 when the
     * closest one is more than 20 px away. With centres 12, 24 and 36, x = 28 gives 1 and x = 60
     * gives -1.
     */
    private int findNearestIndexByX(int x) {
        int delta = Integer.MAX_VALUE;
        int index = -1;

        // The strict comparison keeps the earlier marker on a tie.
        for (int i = 0; i < mIndexXes.length; i++) {
            int currentDelta = Math.abs(mIndexXes[i] - x);
            if (currentDelta < delta) {
                delta = currentDelta;
                index = i;
            }
        }

        //где-то рядом с кадром?
        if (delta <= 20) {
            return index;
        }

        return -1;
    }

    /**
     * index is relative to the current window, e.g. 3 in a window starting at 20 gives frame 23;
     * without a window it is taken as absolute.
     */
    public void setActiveFrameIndex(int index, boolean fromUser) {
        if (mCurWindow != null) {
            mActiveFrameIndex = mCurWindow[0] + index;
        } else {
            mActiveFrameIndex = index;
        }
        if (mCallback != null) {
            mCallback.onProgressChanged(this, mActiveFrameIndex, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            return;
        }

        drawFrames(canvas);
    }
    
    /**
     * Draws the markers of the current window at their slots; until a window is located, the first
     * page is used.
     */
    private void drawFrames(Canvas c) {
        if (mScene == null) {
            return;
        }

        if (mCurWindow == null) {
            mCurWindow = mWindows.get(0);
        }


        for (int i =0; i < mCurWindow.length; i++) {
            // Absolute frame number of this marker, equal to mCurWindow[i] because each window
            // starts at a multiple of WINDOW_SIZE.
            int index = mCurWindowIndex * WINDOW_SIZE + i;
            int left = FRAMES_OFFSET_X + FRAMES_DISTANCE * (i % WINDOW_SIZE);
            int top = FRAMES_OFFSET_Y;

            // Precedence: the current frame always uses the current-frame bitmap. Otherwise, with
            // no selection every marker is plain, members of a selection are highlighted and
            // non-members are drawn plain at half opacity.
            if (mScene.getCurrentIndex() == index) {
                c.drawBitmap(mFrameCurrent, left, top, mPaint);
            } else {
                if (mScene.selectedRange().isEmpty()) {
                    c.drawBitmap(mFrame, left, top, mPaint);
                } else if (mScene.selectedRange().contains(index)){
                    c.drawBitmap(mFrameSelected, left, top, mPaint);
                } else {
                    mPaint.setAlpha(128);
                    c.drawBitmap(mFrame, left, top, mPaint);
                    // Restores full opacity because mPaint is shared by every draw.
                    mPaint.setAlpha(255);
                }
            }
        }

    }

    /**
     * Screen coordinates of the centre of the current frame's marker, found from the view's
     * on-screen origin plus the same layout arithmetic as drawFrames.
     */
    public int[] activePointPosition() {
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        pos[0] += FRAMES_OFFSET_X + FRAMES_DISTANCE * (mScene.getCurrentIndex() % WINDOW_SIZE) + mFrameCurrent.getWidth() / 2;
        pos[1] += FRAMES_OFFSET_Y + mFrameCurrent.getHeight() / 2;
        return pos;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // The gesture detector sees each event first. An event it handles, such as a double
            // tap, ends processing here, and any exception it throws is swallowed with the event
            // still consumed.
            if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
                return true;
            }
        } catch (Throwable ignored) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int nearestIndex = findNearestIndexByX((int) event.getX());
                // Returning false on ACTION_DOWN away from any marker means Android sends no more
                // events of that gesture to this view.
                if (nearestIndex == -1) {
                    return false;
                }
                setActiveFrameIndex(nearestIndex, true);
                break;

            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
        }

        // Other events are consumed so the rest of the gesture keeps arriving.
        return true;
    }
    
    public void setOnSeekListener(OnSeekBarChangeListener callback) {
        mCallback = callback;
    }

    private static int indexOf(int[] array, int valueToFind) {
        return indexOf(array, valueToFind, 0);
    }

    private boolean contains(int[] array, int valueToFind) {
        return indexOf(array, valueToFind) != -1;
    }

    private static int indexOf(int[] array, int valueToFind, int startIndex) {
        if (array == null) {
            return -1;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }
        for (int i = startIndex; i < array.length; i++) {
            if (valueToFind == array[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clamps both bounds to the array and returns an empty array for an empty or reversed range,
     * e.g. 20 to 30 on 25 elements copies the last 5.
     */
    private static int[] subarray(int[] original, int from, int to) {

        if (original == null) {
            return null;
        }

        if (from < 0) {
            from = 0;
        }

        if (to > original.length) {
            to = original.length;
        }

        int newLength = to - from;
        if (newLength <= 0) {
            return new int[0];
        }
        int[] trimmed = new int[newLength];
        System.arraycopy(original, from, trimmed, 0, newLength);
        return trimmed;
    }

    /**
     * On the last page, selects that page's final marker; otherwise selects the first marker of
     * the next page. refresh then rebuilds the window from the scene's current index, so the page
     * shown follows what the listener did with the reported frame.
     */
    public void nextPage() {
        if (mCurWindow == null) {
            return;
        }
        int index = mCurWindowIndex;
        if (index == mWindows.size() -1 ) {
            setActiveFrameIndex(mCurWindow.length - 1, true);
        } else {
            mCurWindow = mWindows.get(index + 1);
            setActiveFrameIndex(0, true);
        }
        refresh();
    }

    /**
     * Steps back one page unless already on the first, then selects the first marker of the
     * resulting page; the same refresh rule as nextPage applies.
     */
    public void prevPage() {
        if (mCurWindow == null) {
            return;
        }
        int index = mCurWindowIndex;
        if (index != 0) {
            mCurWindow = mWindows.get(index - 1);
        }
        setActiveFrameIndex(0, true);
        refresh();
    }

    private class SeekBarGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
        }

        /**
         * With the selected range already at one frame, opens the range dialog. Otherwise it
         * clears the range and reports, with fromUser false, the frame nearest the tap, falling
         * back to the window's first marker when none is within 20 px.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    @SuppressWarnings("deprecation")
                    int index = findNearestIndexByX((int) event.getX(0));
                    if (index == -1) {
                        index = 0;
                    }
                    //если диапазон уже и так установлен в 1 элемент
                    if (mScene.selectedRange().frames().size() == 1) {
                        ((IRangeDialog) getContext()).showRangeDialog(mScene, new Bundle());
                    } else {
                        mScene.selectedRange().clear();
                        setActiveFrameIndex(index, false);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    invalidate();
                    break;
            }

            return true;
        }

    }
}
