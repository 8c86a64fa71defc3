/*
 * Provides static queries on the package, screen size, OS level and vibrator, all through the
 * context in StaticContextHolder, which must be set before any of them runs. The two start helpers
 * catch a missing handler or a refused permission, log it and return false instead of throwing, so
 * callers can fall back.
 */
package com.zalivka.commons.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Facts about the device and the installed app, and activity starts that survive a missing
 * handler.
 */
public class EnvUtils {
    private static final String TAG = "EnvUtils";

    private static PackageInfo packageInfo() {
        Context c = StaticContextHolder.mCtx;
        try {
            // The lookup is for the app's own package, so not-found is treated as impossible and
            // rethrown unchecked.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static boolean isTablet() {
        // Masks out the size bits of screenLayout, so large and extra-large both count as tablet;
        // for example, SIZE_XLARGE (4) is at least SIZE_LARGE (3).
        int size = StaticContextHolder.mCtx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isMoreThanOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasVibrator() {
        Vibrator v = (Vibrator) StaticContextHolder.mCtx.getSystemService(Context.VIBRATOR_SERVICE);
        // A null service counts as no vibrator, just as a device without the hardware does.
        return v != null && v.hasVibrator();
    }

    public static void mediascan(String path) {
        // Asks the media scanner to index this one file, giving no MIME type and no completion
        // callback.
        MediaScannerConnection.scanFile(StaticContextHolder.mCtx, new String[]{path}, null, null);
    }

    public static boolean startActivitySafely(Context c, Intent i) {
        try {
            c.startActivity(i);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "cannot start " + i, e);
            return false;
        }
    }

    public static boolean startActivityForResultSafely(Fragment f, Intent i, int requestCode) {
        try {
            f.startActivityForResult(i, requestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "cannot start " + i, e);
            return false;
        }
    }
}
