package com.zalivka.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.Toast;

/**
 * Window setup and toasts.
 */
public class UIUtils {

    /** Call before setContentView: a window without a title bar. */
    public static void basicWindowSetup(Activity a) {
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static void niceToast(Context c, int resId, int duration) {
        niceToast(c, c.getString(resId), duration);
    }

    public static void niceToast(Context c, String text, int duration) {
        Toast.makeText(c, text, duration).show();
    }

    /** From any thread: shown on the main thread. */
    public static void niceToast(final String text) {
        new Handler(Looper.getMainLooper()).post(() ->
                niceToast(StaticContextHolder.mCtx, text, Toast.LENGTH_LONG));
    }
}
