/*
 * Base for a series of per-interval values meant to add up to mSum; subclass constructors fill
 * mValues and mSum and then call checkSum.
 */
package ru.prinoto.stickman.interpolator;

import com.google.inject.internal.Preconditions;

abstract class Accelerator {

    protected float mSum;
    protected float[] mValues;

    @Override
    public String toString() {
        String s = "Sum: " + mSum;
        for (int i =0; i < mValues.length; i++) {
            s += " " + mValues[i];
        }
        return s + "\n\n";
    }

    protected void checkSum() {
        float sum = 0;
        for (float v : mValues) {
            sum += v;
        }

        String message = sum + "   " + mSum;
        // Throws if the stored values differ from mSum by 0.1 or more.
        Preconditions.checkState(Math.abs(sum - mSum) < 0.1, message);
    }


    /**
     * Gives the running total up to and including index: for values {1, 2, 3} and index 1 the
     * result is 3.
     */
    public float getIntegralValue(int index) {
        float s = 0;
        for (int i =0; i < index; i++) {
            s += mValues[i];
        }
        s += mValues[index];
        return s;
    }

    public float getValue(int index) {
        return mValues[index];
    }

}
