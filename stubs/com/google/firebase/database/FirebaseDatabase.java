package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * Replacement for the Firebase Realtime Database: the data is the local JSON document
 * firebase_database.json in the app's files folder, read at each query. No server is asked.
 */
public class FirebaseDatabase {
	private final File mDocument;

	private FirebaseDatabase(File document) {
		mDocument = document;
	}

	public static FirebaseDatabase getInstance() {
		return new FirebaseDatabase(new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(),
				"firebase_database.json"));
	}

	public DatabaseReference getReference(String path) {
		return new DatabaseReference(mDocument, path);
	}
}
