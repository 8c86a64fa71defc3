/*
 * Ad fragment whose refresh does nothing; its refresh period is the largest long.
 */
package ru.prinoto.stickman;

import ads.AdFragmentInterface;

import android.support.v4.app.Fragment;

public class SquareBanner extends Fragment implements AdFragmentInterface {

    public static final long REFRESH_PERIOD = Long.MAX_VALUE;
    public static long mLastLoaded;
    @Override
    public void refresh() {

    }
}
