package com.github.javiersantos.piracychecker.enums;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Stand-in for the PiracyChecker library's result callback.
 */
public abstract class PiracyCheckerCallback {
    public abstract void allow();

    public abstract void dontAllow(@NonNull PiracyCheckerError error, @Nullable PirateApp app);
}
