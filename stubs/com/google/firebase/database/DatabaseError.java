package com.google.firebase.database;

/**
 * Stand-in for the Realtime Database's DatabaseError: why a listener was cancelled.
 */
public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message, null);
    }
}
