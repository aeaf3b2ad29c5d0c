package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth (a sign-in service that can't be had here): holds the signed-in
 * user in memory. Nobody is signed in until the sign-in screen, or whoever plays the user, signs
 * someone in.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signIn(FirebaseUser user) {
        currentUser = user;
    }

    public void signOut() {
        currentUser = null;
    }
}
