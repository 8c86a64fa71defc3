package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The box around a shape's path; a padded box takes taps a little outside the path too.
 */
public class BoundingBox {

    static final float PAD = 20;

    private final Shape mShape;
    private final float mPad;
    private final RectF mRect = new RectF();

    BoundingBox(Shape shape, boolean padded) {
        mShape = shape;
        mPad = padded ? PAD : 0;
    }

    public void update() {
        mShape.getPath().computeBounds(mRect, true);
        mRect.inset(-mPad, -mPad);
    }

    public boolean contains(float x, float y) {
        return mRect.contains(x, y);
    }

    public PointF getCenter() {
        return new PointF(mRect.centerX(), mRect.centerY());
    }

    public float getWidth() {
        return mRect.width();
    }

    public float getHeight() {
        return mRect.height();
    }
}
