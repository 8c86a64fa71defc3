/*
 * Keeps the move handle's anchor on the controlled unit's min corner, box[0]. Its icon is decoded
 * on first use into a static field that every MoveHandler then shares.
 */
package ru.prinoto.stickman.units.handlers.ui;

import android.graphics.Bitmap;

import com.zalivka.animatioo.R;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

/**
 * The move handle, on the top left corner of the unit's box.
 */
public class MoveHandler extends AbstractHandler {

    private static Bitmap sBitmap;

    public MoveHandler(Unit controlled) {
        super(controlled);
    }

    @Override
    public Bitmap getBitmap() {
        if (sBitmap == null) {
            sBitmap = decode(R.drawable.handler_move);
        }
        return sBitmap;
    }

    @Override
    UPoint place(UPoint[] box) {
        // This is the box's own min point, but AbstractHandler only copies its coordinates into
        // the anchor.
        return box[0];
    }
}
