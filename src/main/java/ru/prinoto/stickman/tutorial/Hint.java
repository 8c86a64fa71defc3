/*
 * Base for tutorial hint popups. A subclass fills the offset, gravity, width, image, text and
 * anchor fields in setup, and show then inflates the hint layout, applies those fields and drops
 * the popup from the anchor. setup must run before show, since show reads every one of those
 * fields. Each show logs the same analytics event name.
 */
package ru.prinoto.stickman.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.analytics2.Analytics2;

public abstract class Hint {
    protected int x;
    protected int y;
    protected int mGravity;
    protected int mWidth;

    protected int mImgRes;
    protected int mStringRes;

    protected View mAnchor;

    /**
     * Implementations fill the fields that show reads; the shown subclass returns itself so setup
     * and show can be chained.
     */
    public abstract Hint setup(View anchor);

    public void show(Context ctx) {
        PopupWindow pw = new PopupWindow(ctx);

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View v = inflater.inflate(R.layout.hint_popup, null);
        TextView hint = v.findViewById(R.id.hint_text);
        ImageView img = v.findViewById(R.id.hint_img);
        img.setImageResource(mImgRes);
        hint.setText(mStringRes);
        pw.setWidth(mWidth);

        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setOutsideTouchable(true);
        pw.setContentView(v);
        // x and y are offsets from the anchor's drop-down position, and mGravity aligns the popup
        // against the anchor.
        pw.showAsDropDown(mAnchor, x, y, mGravity);

        Analytics2.event("hint_shown_seekbar");
    }
}
