// Stand-in for Google Sign-In (play-services-auth; Google sign-in cannot be had here): one local account,
// kept in the app's preferences with the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Set;

public final class GoogleSignIn {
    static final String EXTRA_SCOPES = "scopes";

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        Set<String> scopes = prefs(context).getStringSet(EXTRA_SCOPES, null);
        // The account carries only its granted scopes, with no email, name or id as Google
        // Sign-In's account has.
        return scopes == null ? null : new GoogleSignInAccount(scopes);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        List<String> scopes = data == null ? null : data.getStringArrayListExtra(EXTRA_SCOPES);
        if (scopes == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(scopes));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
