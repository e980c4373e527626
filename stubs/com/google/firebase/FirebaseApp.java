package com.google.firebase;

import android.content.Context;

/**
 * Replacement for Firebase's app: it only keeps the application context, which the database
 * replacement needs to find its local JSON document.
 */
public class FirebaseApp {
	private static FirebaseApp sInstance;
	private final Context mContext;

	private FirebaseApp(Context context) {
		mContext = context.getApplicationContext();
	}

	public static FirebaseApp initializeApp(Context context) {
		sInstance = new FirebaseApp(context);
		return sInstance;
	}

	public static FirebaseApp getInstance() {
		return sInstance;
	}

	public Context getApplicationContext() {
		return mContext;
	}
}
