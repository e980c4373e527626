package com.google.firebase.database;

/**
 * Replacement for Firebase's listener of a location's value.
 */
public interface ValueEventListener {
	void onDataChange(DataSnapshot snapshot);

	void onCancelled(DatabaseError error);
}
