package ru.prinoto.stickman.background;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * A move of a picture (background or camera) over the scene: scale and rotation (degrees) about
 * the scene origin, then a shift.
 */
public class PictureMove implements Cloneable {

    public float mX;
    public float mY;
    public float mScale = 1;
    public float mRotation;

    public void reset() {
        mX = mY = mRotation = 0;
        mScale = 1;
    }

    public void set(PictureMove o) {
        mX = o.mX;
        mY = o.mY;
        mScale = o.mScale;
        mRotation = o.mRotation;
    }

    public void setMoveToMatrix(Matrix m) {
        m.setScale(mScale, mScale);
        m.postRotate(mRotation);
        m.postTranslate(mX, mY);
    }

    /**
     * n + 1 moves from a towards b, like Easing: entry k is a + k/(n+1)·(b − a), so entry 0 is a
     * and b itself is left out.
     */
    public static List<PictureMove> tween(PictureMove a, PictureMove b, int n) {
        List<PictureMove> res = new ArrayList<>();
        for (int k = 0; k <= n; k++) {
            float t = k / (n + 1f);
            PictureMove m = new PictureMove();
            m.mX = a.mX + t * (b.mX - a.mX);
            m.mY = a.mY + t * (b.mY - a.mY);
            m.mScale = a.mScale + t * (b.mScale - a.mScale);
            m.mRotation = a.mRotation + t * (b.mRotation - a.mRotation);
            res.add(m);
        }
        return res;
    }

    @Override
    public PictureMove clone() {
        PictureMove m = new PictureMove();
        m.set(this);
        return m;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PictureMove)) {
            return false;
        }
        PictureMove m = (PictureMove) o;
        return mX == m.mX && mY == m.mY && mScale == m.mScale && mRotation == m.mRotation;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(mX) + 31 * Float.floatToIntBits(mY)
                + 961 * Float.floatToIntBits(mScale) + 29791 * Float.floatToIntBits(mRotation);
    }
}
