package com.zalivka.commons.utils;

import android.graphics.Matrix;

/**
 * A scratch matrix to spare allocations while drawing; each thread gets its own.
 */
public class MatrixUtils {
    private static final ThreadLocal<Matrix> sMatrix = new ThreadLocal<Matrix>() {
        @Override
        protected Matrix initialValue() {
            return new Matrix();
        }
    };

    public static Matrix matrix() {
        return sMatrix.get();
    }

    /** The scale factor of a matrix made of scaling, rotation and translation. */
    public static float getMatrixMultiplier(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }
}
