/*
 * Keeps the rotate handle on the box corner with the largest x and smallest y. Its icon is decoded
 * on first use into a static field that every RotateHandler shares.
 */
package ru.prinoto.stickman.units.handlers.ui;

import android.graphics.Bitmap;

import com.zalivka.animatioo.R;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

/**
 * The rotate handle, on the top right corner of the unit's box.
 */
public class RotateHandler extends AbstractHandler {

    private static Bitmap sBitmap;

    public RotateHandler(Unit controlled) {
        super(controlled);
    }

    @Override
    public Bitmap getBitmap() {
        if (sBitmap == null) {
            sBitmap = decode(R.drawable.handler_rotate);
        }
        return sBitmap;
    }

    @Override
    UPoint place(UPoint[] box) {
        // A new point is needed because this corner mixes both stored points; e.g. box
        // (0,0)-(10,20) gives (10,0).
        return new UPoint(box[1].x, box[0].y);
    }
}
