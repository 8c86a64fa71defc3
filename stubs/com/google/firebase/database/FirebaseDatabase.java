package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (the service cannot be had here). It serves the tree
 * from a local JSON file that the setting "firebase.db" names (a system property, e.g.
 * -Dfirebase.db=channels.json); without one the tree is empty.
 */
public class FirebaseDatabase {
    public static final String SETTING = "firebase.db";
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(System.getProperty(SETTING), path);
    }
}
