package com.zalivka.commons.utils;

import android.content.Context;

/**
 * The application context for the helpers below; the application sets it first thing.
 */
public class StaticContextHolder {
    public static Context mCtx;
}
