// Stand-in for Google Sign-In's client (play-services-auth; Google sign-in cannot be had here): it opens
// the local sign-in screen and signs the local account out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {
    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : mOptions.mScopes) {
            scopes.add(scope.getScopeUri());
        }
        return new Intent(mContext, SignInActivity.class).putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, scopes);
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(mContext).edit().clear().apply();
        return Tasks.forResult(null);
    }
}
