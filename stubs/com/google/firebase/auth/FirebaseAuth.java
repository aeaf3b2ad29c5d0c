package com.google.firebase.auth;

import com.google.firebase.database.FirebaseDatabase;
import java.util.Collections;

/**
 * Stand-in for Firebase Auth (a sign-in service that can't be had here): holds the signed-in
 * user in memory. Nobody is signed in until the sign-in screen, or whoever plays the user, signs
 * someone in. As the backend does for a new account, the first sign-in of a uid records the
 * account's creation date under accounts/&lt;uid&gt; in the database stand-in; later ones keep it.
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
        FirebaseDatabase.getInstance().getReference().child("accounts").child(user.getUid())
                .setValueIfAbsent(Collections.singletonMap("creationDate", System.currentTimeMillis()));
    }

    public void signOut() {
        currentUser = null;
    }
}
