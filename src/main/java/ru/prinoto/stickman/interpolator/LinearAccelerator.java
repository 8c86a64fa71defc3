/*
 * Splits sum over the intervals as a rising linear ramp followed by a falling one, each half
 * holding sum / 2; with an odd count the rising half has one more value.
 */
package ru.prinoto.stickman.interpolator;

class LinearAccelerator extends Accelerator {

    private static float FACTOR = 2;

    LinearAccelerator(int intervals, float sum) {
        mValues = new float[intervals];
        mSum = sum;

        // Get two halves
        float[] increased = new float[mValues.length - mValues.length / 2];
        float[] decreased = new float[mValues.length / 2];

        calculateIncreased(increased, mSum / 2);
        calculateDecreased(decreased, mSum / 2);

        // write to mValues
        for (int i =0; i < increased.length; i++) {
            mValues[i] = increased[i];
        }

        for (int i =0; i < mValues.length / 2; i++) {
            mValues[increased.length + i] = decreased[i];
        }

        checkSum();

    }


    /**
     * Mirrors calculateIncreased: the largest value comes first, and the values fall by deltaKo
     * down to ko at the end.
     */
    private static void calculateDecreased(float[] dec, float area) {
        int n = dec.length;
        // A half of one value holds the whole area.
        float ko = n > 1 ? area / (n * FACTOR) : area;
        float deltaKo = n > 1 ? (area - ko * n) * 2/( n * (n - 1) ) : 0;

        for (int i = n - 1; i >=0; i--) {
            dec[i] = ko + (n - 1 - i) * deltaKo;
        }
    }

    /**
     * ko puts half the area evenly across the n values, and deltaKo spreads the rest as a ramp,
     * since n·ko + deltaKo·n(n-1)/2 = area. For n = 4 and area 8: ko = 1 and deltaKo ≈ 0.667,
     * giving 1, 1.667, 2.333, 3.
     */
    private static void calculateIncreased(float[] incr, float area) {
        int n = incr.length;
        float ko = n > 1 ? area / ( n * FACTOR) : area;


        float deltaKo = n > 1 ? (area - ko * n) * 2/( n * (n - 1) ) : 0;
        for (int i=0; i<n; i++) {
            incr[i] = ko + deltaKo*i;
        }
    }
}
