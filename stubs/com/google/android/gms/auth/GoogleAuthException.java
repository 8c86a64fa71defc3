// Stand-in for Play Services' auth error (play-services-auth-base), thrown by the GoogleAuthUtil stand-in.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
