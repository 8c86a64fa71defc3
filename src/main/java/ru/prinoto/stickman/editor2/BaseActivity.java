package ru.prinoto.stickman.editor2;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's plain screens: a support FragmentActivity, so they host support fragments
 * (getSupportFragmentManager) beside platform ones (getFragmentManager).
 */
public class BaseActivity extends FragmentActivity {
}
