/*
 * Dialog for choosing a frame range on a RangeBar whose ticks are 1-based frame numbers, with live
 * pictures of the frames at both pins. Two StickmanView instances each return the frame at one pin
 * and render it into a scene-sized bitmap, which is shown in an ImageView and redrawn whenever the
 * pins move. The last confirmed range is saved in the "visualRange" preferences under the
 * fragment's tag, and when present it replaces the initial range the next time values are applied.
 * Create the fragment with create or setup before showing it. A one-shot global layout listener
 * configures the renderers after the first layout, and OK reports 0-based indices to the callback.
 */
package ru.prinoto.stickman.widgets.rangeops;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;
import com.google.inject.internal.Preconditions;
import com.zalivka.animatioo.R;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.StickmanView;

public class VisualRangeOpsFragment extends DialogFragment implements IRangeOps {

    /**
     * Same as setup(scene, title, tag): the tag turns on saving and restoring of the last range.
     */
    public static VisualRangeOpsFragment create(Scene scene, String title, String tag) {
        VisualRangeOpsFragment instance = new VisualRangeOpsFragment();
        instance.mTag = tag;
        instance.setup(scene, title);
        return instance;
    }

    private Scene mScene;
    private String mTitle;

    /**
     * Prefix for the preference keys; a null or empty tag turns off both saving and restoring.
     */
    private String mTag;
    /**
     * Pin values on the 1-based tick scale, unlike the 0-based arguments that setInitialRange
     * receives.
     */
    private int mInitStart;
    private int mInitEnd;
    private int mFramesNumber;

    private RangeBar mRangeBar;
    private ImageButton mOk;
    private StickmanView mStickmanLeft;
    private StickmanView mStickmanRight;

    private IRangeCallback mRangeCallback;
    private GlobalLayoutListener mListener;

    /**
     * Reused for every redraw, so moving the pins allocates no new bitmaps.
     */
    private Bitmap mDisplay1;
    private Bitmap mDisplay2;
    private int mOkBtnRes = R.drawable.apply_round;

    public void setup(Scene scene, String title) {
        mScene = scene;
        mTitle = title;

        // The second bitmap is a separate mutable copy, so the two pictures never share pixels.
        mDisplay1 = Bitmap.createBitmap(mScene.mSize.w, mScene.mSize.h, Bitmap.Config.RGB_565);
        mDisplay2 = mDisplay1.copy(Bitmap.Config.RGB_565, true);
    }

    public void setup(Scene scene, String title, String tag) {
        setup(scene, title);
        mTag = tag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.range_picker2, null);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Don't close the dialog on outside touches
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {

        // An instance the system recreated has no scene and no callback, so it closes at once.
        if (mScene == null) {
            dismiss();
            return;
        }

        ((TextView) view.findViewById(R.id.range_caption)).setText(mTitle);
        // OK saves 1-based values but reports 0-based indices: pins at indices 2 and 5 store 3 and
        // 6 and call back with 2 and 5. The listener reads mRangeBar, which is assigned just
        // below, so it is set by the time of any click.
        mOk = ((ImageButton)view.findViewById(R.id.range_ok));
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeLastRange(mRangeBar.getLeftIndex() + 1, mRangeBar.getRightIndex() + 1);
                if (mRangeCallback != null) {
                    mRangeCallback.onRangeSelected(mRangeBar.getLeftIndex(), mRangeBar.getRightIndex());
                }
                VisualRangeOpsFragment.this.dismiss();
            }
        });
        mRangeBar = (RangeBar)view.findViewById(R.id.range_bar2);
        // Each pin move re-renders both pictures. OK is disabled while both pins share one index,
        // so a zero-width range can't be confirmed.
        mRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                updateDisplay();
                mOk.setEnabled(leftPinIndex != rightPinIndex);
            }
        });

        // Used only to draw into bitmaps; frame() reads the pin at call time, so each redraw picks
        // up the current position.
        mStickmanLeft = new StickmanView(view.getContext()) {
            @Override
            public Frame frame() {
                //todo shouldn't look up frame every time
                return mScene.getFrameByIndex(mRangeBar.getLeftIndex());
            }
        };

        mStickmanRight = new StickmanView(view.getContext()) {
            @Override
            public Frame frame() {
                return mScene.getFrameByIndex(mRangeBar.getRightIndex());
            }
        };

        // Runs after mRangeBar, mOk and both renderers exist, so it applies any range that
        // setInitialRange stored before the view was created.
        updateValues();

        mListener = new GlobalLayoutListener();
        scheduleUpdateControls(view);
    }

    /**
     * Expects getView() to be non-null. A frame that looks up as null is skipped, and its bitmap
     * keeps the previous picture.
     */
    private void updateDisplay() {
        mStickmanLeft.invalidate();
        mStickmanRight.invalidate();

        if (mStickmanLeft.frame() != null) {
            mStickmanLeft.makeBitmapFromCurrentFrame(1.f, mDisplay1);
        }
        if (mStickmanRight.frame() != null) {
            mStickmanRight.makeBitmapFromCurrentFrame(1.f, mDisplay2);
        }

        ((ImageView) getView().findViewById(R.id.range_display1)).setImageBitmap(mDisplay1);
        ((ImageView) getView().findViewById(R.id.range_display2)).setImageBitmap(mDisplay2);
    }

    /**
     * If the observer is no longer alive, the listener is never added and the renderers keep their
     * default settings.
     */
    private void scheduleUpdateControls(View view) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (!vto.isAlive()) {
            return;
        }
        vto.addOnGlobalLayoutListener(mListener);
    }

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // The listener removes itself first, so the setup below runs after the first layout
            // only.
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            // Both renderers get the same preview settings: scale 1, camera applied, no bound
            // drawn and the movie area clipped.
            mStickmanLeft.setPreviewMode(true);
            mStickmanLeft.mDefaultMultiplier = 1.f;
            mStickmanLeft.mApplyCamera = true;
            mStickmanLeft.mDrawBound = false;
            mStickmanLeft.mClipMovieArea = true;
            mStickmanLeft.updateViewportProps();
            mStickmanLeft.invalidate();

            mStickmanRight.setPreviewMode(true);
            mStickmanRight.mDefaultMultiplier = 1.f;
            mStickmanRight.mApplyCamera = true;
            mStickmanRight.mDrawBound = false;
            mStickmanRight.mClipMovieArea = true;
            mStickmanRight.updateViewportProps();
            mStickmanRight.invalidate();

            // Draws the first pictures now that both renderers are configured.
            updateDisplay();
        }
    }

    @Override
    public void setCallback(IRangeCallback callback) {
        mRangeCallback = callback;
    }

    @Override
    public void setInitialRange(int initStart, int initEnd, int framesNumber) {
        // Converts 0-based indices to tick values starting at 1, so 0 and 4 become 1 and 5.
        mInitStart = initStart + 1;
        mInitEnd = initEnd + 1;
        mFramesNumber = framesNumber;
        updateValues();
    }

    /**
     * 0-based frame indices
     */
    public void setInitialRange(int initStart, int initEnd) {
        // Needs setup to have run first, because the frame count comes from the scene.
        Preconditions.checkNotNull(mScene);
        setInitialRange(initStart, initEnd, mScene.getFramesNumber());
    }

    private void updateValues() {
        if (getView() == null) {
            return; // fragment not created yet
        }

        mStickmanRight.setScene(mScene);
        mStickmanLeft.setScene(mScene);

        // One tick per frame, valued 1 through mFramesNumber.
        mRangeBar.setTickInterval(1);
        mRangeBar.setTickStart(1);
        mRangeBar.setTickEnd(mFramesNumber);

        // Saved values override the initial range, and a missing key keeps the current value.
        readLastRange();

        // Clamps to the tick range: with 10 frames, a start of 10 or more resets to 1 and an end
        // above 10 becomes 10.
        mInitStart = (mInitStart >= mFramesNumber) ? 1 : mInitStart;
        mInitEnd = (mInitEnd > mFramesNumber) ? mFramesNumber : mInitEnd;

        mRangeBar.setRangePinsByValue(mInitStart, mInitEnd);

        mOk.setImageResource(mOkBtnRes);
    }

    private void writeLastRange(int start, int end) {
        if (TextUtils.isEmpty(mTag)) {
            return;
        }
        // Keys are the tag followed by "_start" and "_end", so each tag keeps its own last range.
        String startTag = mTag + "_start";
        String endTag = mTag + "_end";
        prefs().edit().putInt(startTag, start).apply();
        prefs().edit().putInt(endTag, end).apply();
    }

    private void readLastRange() {
        if (TextUtils.isEmpty(mTag)) {
            return;
        }
        String startTag = mTag + "_start";
        String endTag = mTag + "_end";
        mInitStart = prefs().getInt(startTag, mInitStart);
        mInitEnd = prefs().getInt(endTag, mInitEnd);
    }

    /**
     * requireActivity throws IllegalStateException if the fragment is not attached to an activity.
     */
    private SharedPreferences prefs() {
        return requireActivity().getSharedPreferences("visualRange",
                Context.MODE_PRIVATE);
    }
}
