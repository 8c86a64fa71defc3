/*
 * The enable calls record nothing in this stub, unlike the library, where they pick which checks
 * start() runs.
 */
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

/**
 * Stand-in for the PiracyChecker library (its licence server cannot be had here). Whatever checks
 * are enabled, start() reports "not licensed" to the callback on the main thread.
 */
public class PiracyChecker {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PiracyCheckerCallback mCallback;

    public PiracyChecker(Context context) {
    }

    public PiracyChecker enableGooglePlayLicensing(String licenseKey) {
        return this;
    }

    public PiracyChecker enableUnauthorizedAppsCheck() {
        return this;
    }

    public PiracyChecker enableInstallerId(InstallerID installerID) {
        return this;
    }

    public PiracyChecker enableStoresCheck() {
        return this;
    }

    public PiracyChecker callback(PiracyCheckerCallback callback) {
        mCallback = callback;
        return this;
    }

    public void start() {
        mHandler.post(() -> {
            if (mCallback != null) {
                mCallback.dontAllow(PiracyCheckerError.NOT_LICENSED, null);
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mCallback = null;
    }
}
