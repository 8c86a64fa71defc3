package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * Stand-in for the PiracyChecker library's helper: the SHA-1 of the app's signing certificate,
 * Base64, or "" when the package has none.
 */
public class PiracyCheckerUtils {
    public static String getAPKSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
        } catch (Exception e) {
            return "";
        }
    }
}
