// Stand-in for Google Sign-In's account (play-services-auth; Google sign-in cannot be had here): the one
// local account and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final Set<Scope> mGrantedScopes = new HashSet<>();

    GoogleSignInAccount(Iterable<String> scopes) {
        for (String scope : scopes) {
            mGrantedScopes.add(new Scope(scope));
        }
    }

    public Set<Scope> getGrantedScopes() {
        return mGrantedScopes;
    }
}
