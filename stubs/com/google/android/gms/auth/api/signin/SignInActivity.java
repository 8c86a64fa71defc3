// Stand-in for Google Sign-In's screen (play-services-auth; Google sign-in cannot be had here): it signs
// the one local account in, grants it the scopes asked for and answers OK at once.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Set<String> scopes = new HashSet<>(GoogleSignIn.prefs(this).getStringSet(GoogleSignIn.EXTRA_SCOPES, new HashSet<>()));
        scopes.addAll(getIntent().getStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES));
        GoogleSignIn.prefs(this).edit().putStringSet(GoogleSignIn.EXTRA_SCOPES, scopes).apply();
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, new ArrayList<>(scopes)));
        finish();
    }
}
