/*
 * Reads the country code from the default locale and caches it upper-cased, so that isTier1 can
 * check it against a fixed set. getCountryAsync posts the lookup to the main thread and answers
 * there. Until one lookup has succeeded, isTier1 returns false.
 */
package com.zalivka.commons.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The user's country, taken from the device locale.
 */
public class CountryPolicy {
    private static final Set<String> TIER1 = new HashSet<>(Arrays.asList(
            "US", "GB", "CA", "AU", "NZ", "IE", "DE", "FR", "NL", "BE", "LU", "AT", "CH",
            "SE", "NO", "DK", "FI", "IS", "JP"));

    private static String sCountry;

    public interface ICountry {
        void onCountryDetermined(String code);

        void onCountryFailed();
    }

    /** Answers on the main thread. */
    public static void getCountryAsync(final ICountry cb) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String code = Locale.getDefault().getCountry();
            // An empty locale country reports failure without touching the cached code, so an
            // earlier success still counts for isTier1.
            if (TextUtils.isEmpty(code)) {
                cb.onCountryFailed();
            } else {
                sCountry = code.toUpperCase(Locale.US);
                cb.onCountryDetermined(sCountry);
            }
        });
    }

    public static boolean isTier1() {
        return sCountry != null && TIER1.contains(sCountry);
    }
}
