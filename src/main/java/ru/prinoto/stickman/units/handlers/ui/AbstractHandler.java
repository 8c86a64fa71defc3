package ru.prinoto.stickman.units.handlers.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

/**
 * A handle shown on a corner of the selected unit's bounding box. Point 0 is its anchor; its own
 * bounding box is the area its icon covers, which keeps a constant size on screen.
 */
public abstract class AbstractHandler extends Unit {

    /** Scale of the scene matrix at the last draw, set by HandlerDrawer. */
    public static float sSceneMatrixMult = 1;

    private final Unit mControlled;

    AbstractHandler(Unit controlled) {
        super(controlled.getOwnFrame());
        mControlled = controlled;
        UPoint anchor = new UPoint(0, 0);
        anchor.setId(0);
        anchor.setBase(true);
        addPoint(anchor);
        updateBoundingBox();
    }

    public abstract Bitmap getBitmap();

    /** The anchor's place on the controlled unit's box {min corner, max corner}. */
    abstract UPoint place(UPoint[] box);

    @Override
    public void updateBoundingBox() {
        UPoint anchor = getBasePoint();
        anchor.copyCoordFrom(place(mControlled.getBoundingBox()));
        float r = getBitmap().getWidth() / sSceneMatrixMult / 2;
        mBoundingBox = new UPoint[] {new UPoint(anchor.x - r, anchor.y - r), new UPoint(anchor.x + r, anchor.y + r)};
    }

    @Override
    public boolean isHandler() {
        return true;
    }

    @Override
    public Unit getControlled() {
        return mControlled;
    }

    static Bitmap decode(int resId) {
        return BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), resId);
    }
}
