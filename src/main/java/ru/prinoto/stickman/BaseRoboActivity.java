package ru.prinoto.stickman;

import android.os.Bundle;

import com.zalivka.animatioo.R;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the RoboGuice screens: support fragments, and @InjectView fields filled as soon as
 * setContentView has run. The two orientation fields choose how the screen comes in and goes out:
 * 0 slides sideways, 1 slides up from the bottom (and back down).
 */
public class BaseRoboActivity extends RoboFragmentActivity {

    protected int mStartAnimOrientation = 0;
    protected int mFinishAnimOrientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mStartAnimOrientation == 1) {
            overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out);
        } else {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (mFinishAnimOrientation == 1) {
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_bottom);
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
    }
}
