// Stand-in for Play Services' availability check (play-services-base): the sign-in here is the local
// stand-in (GoogleAuthUtil), which is always present, so Play Services count as available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
