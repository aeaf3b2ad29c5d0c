package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database (a server that can't be had here): one in-memory
 * tree of values with listeners, reached through {@link #getReference()}.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
