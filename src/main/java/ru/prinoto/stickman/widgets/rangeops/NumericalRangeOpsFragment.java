/*
 * Dialog that lets the user pick a frame range with two NumberPickers showing 1-based frame
 * numbers. It keeps the start no later than the end and hands the 0-based result to an
 * IRangeCallback on OK. setup must give it a scene before it is shown, or onViewCreated dismisses
 * it at once. setInitialRange can be called before or after the view exists: it stores the values
 * and calls updateValues, which does nothing until the view is created and is called again from
 * onViewCreated.
 */
package ru.prinoto.stickman.widgets.rangeops;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalivka.animatioo.R;

import ru.prinoto.stickman.units.Scene;

public class NumericalRangeOpsFragment extends DialogFragment implements IRangeOps {

    /**
     * Only checked for null; a fragment with no scene closes itself as soon as its view is
     * created.
     */
    private Scene mScene;

    /**
     * 0-based indices as given to setInitialRange; updateValues adds 1 for display.
     */
    private int mInitStart;
    private int mInitEnd;
    private int mFramesNumber;

    private NumberPicker mPicker1;
    private NumberPicker mPicker2;

    private IRangeCallback mRangeCallback;
    private String mCaption;

    public void setup(Scene scene, String caption) {
        mScene = scene;
        mCaption = caption;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.range_picker, null);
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

    /**
     * Moves focus to OK each time the dialog resumes, so neither picker starts focused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().findViewById(R.id.ok).requestFocus();
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {

        if (mScene == null) {
            dismiss();
            return;
        }

        mPicker1 = (NumberPicker) view.findViewById(R.id.numberPicker1);
        mPicker2 = (NumberPicker) view.findViewById(R.id.numberPicker2);

        mPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Raising the start past the end pulls the end along: a start of 7 with an end of
                // 5 sets the end to 7. setValue does not fire the change listener, so the two
                // listeners don't trigger each other.
                if (numberPicker.getValue() > mPicker2.getValue()) {
                    mPicker2.setValue(numberPicker.getValue());
                }
            }
        });

        mPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Mirror rule: lowering the end below the start pulls the start down to the same
                // value.
                if (numberPicker.getValue() < mPicker1.getValue()) {
                    mPicker1.setValue(numberPicker.getValue());
                }
            }
        });

        if (mCaption != null) {
            ((TextView)view.findViewById(R.id.range_caption)).setText(mCaption);
        }

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRangeCallback != null) {
                    // The pickers show 1-based frame numbers; the callback takes 0-based indices.
                    mRangeCallback.onRangeSelected(mPicker1.getValue() - 1, mPicker2.getValue() - 1);
                }
                NumericalRangeOpsFragment.this.dismiss();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NumericalRangeOpsFragment.this.dismiss();
            }
        });

        updateValues();
    }

    /**
     * Nothing is saved, so an instance the system recreates has no scene and dismisses itself in
     * onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //don't save
    }

    private void updateValues() {
        if (getView() == null) {
            return; // fragment not created yet
        }

        // Both pickers span 1 to mFramesNumber; with 10 frames and an initial range of 0 to 4,
        // they show 1 and 5.
        mPicker1.setMinValue(1);
        mPicker1.setMaxValue(mFramesNumber);

        mPicker2.setMinValue(1);
        mPicker2.setMaxValue(mFramesNumber);

        mPicker1.setValue(mInitStart + 1);
        mPicker2.setValue(mInitEnd + 1);
    }

    @Override
    public void setCallback(IRangeCallback callback) {
        mRangeCallback = callback;
    }

    @Override
    public void setInitialRange(int initStart, int initEnd, int framesNumber) {
        mInitStart = initStart;
        mInitEnd = initEnd;
        mFramesNumber = framesNumber;
        updateValues();
    }
}
