package com.google.firebase.database;

/**
 * Replacement for Firebase's read error: here, a local JSON document that can't be read.
 */
public class DatabaseError {
}
