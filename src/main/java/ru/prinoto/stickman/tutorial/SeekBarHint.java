/*
 * Places a hint left of its anchor and raised by half the anchor's height, with the double-tap
 * image and the seek-bar range text.
 */
package ru.prinoto.stickman.tutorial;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import com.zalivka.animatioo.R;

public class SeekBarHint extends Hint {

    @Override
    public Hint setup(View anchor) {
        Resources res = anchor.getContext().getResources();
        mWidth = res.getDimensionPixelSize(R.dimen.hint_width);

        // For example, an anchor left of 200 and a hint width of 300 give x = -500.
        x = -anchor.getLeft() - mWidth;
        y = -anchor.getHeight() / 2;
        mGravity = Gravity.LEFT;


        mImgRes = R.drawable.dtap;
        mStringRes = R.string.hint_seekbar_range;

        mAnchor = anchor;

        return this;
    }

}
