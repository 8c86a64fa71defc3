/*
 * Fills the intervals with a geometric series ko·q^i that starts at sum/(4n), then has the base
 * class check the total against sum.
 */
package ru.prinoto.stickman.interpolator;

import android.util.Log;

public class SquareAccelerator extends Accelerator {

    SquareAccelerator(int intervals, float sum) {
        mValues = new float[intervals];
        mSum = sum;

        calculate();
        checkSum();
    }

    private void calculate() {
        int  n = mValues.length;
        float ko = mSum / (4 * n);
        float km = mSum / (n / 2f);
        Log.d("!>>>>", ko + " " + km);
        // For n = 4 and sum 8: ko = 0.5, km = 4, and q = 7.5 / 4 = 1.875.
        float q = (mSum - ko)/(mSum - km);

        for (int i = 0; i < mValues.length; i++) {
            mValues[i] = (float) (ko * Math.pow(q, i));
        }

        Log.d("!!!", toString());
    }

}
