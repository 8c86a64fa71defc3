package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's error.
 */
public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
