// Stand-in for Google Sign-In's options (play-services-auth; Google sign-in cannot be had here): the
// scopes that the sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /**
     * Starts with no scopes, unlike Play Services' default, which asks for the user's ID and basic
     * profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new HashSet<>());

    final Set<Scope> mScopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        mScopes = scopes;
    }

    public static final class Builder {
        private final Set<Scope> mScopes;

        public Builder(GoogleSignInOptions options) {
            mScopes = new HashSet<>(options.mScopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            Collections.addAll(mScopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes);
        }
    }
}
