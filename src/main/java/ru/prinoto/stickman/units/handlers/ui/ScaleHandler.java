/*
 * Keeps the scale handle's anchor on the box's max corner, box[1]. Its icon is decoded once into a
 * static field that every ScaleHandler reuses.
 */
package ru.prinoto.stickman.units.handlers.ui;

import android.graphics.Bitmap;

import com.zalivka.animatioo.R;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

/**
 * The scale handle, on the bottom right corner of the unit's box.
 */
public class ScaleHandler extends AbstractHandler {

    private static Bitmap sBitmap;

    public ScaleHandler(Unit controlled) {
        super(controlled);
    }

    @Override
    public Bitmap getBitmap() {
        if (sBitmap == null) {
            sBitmap = decode(R.drawable.handler_scale);
        }
        return sBitmap;
    }

    @Override
    UPoint place(UPoint[] box) {
        // The box's own max point is returned, but only its coordinates are copied into the
        // anchor.
        return box[1];
    }
}
