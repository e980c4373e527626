/*
 * Unlike Firebase, which asks its backend, each call reads and walks the local JSON file; an
 * unreadable or invalid file posts onCancelled to the main looper.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Replacement for a Firebase database location: a "/"-separated path into the local JSON
 * document. Listeners hear on the main thread, as with Firebase.
 */
public class DatabaseReference {
	private final File mDocument;
	private final String mPath;

	DatabaseReference(File document, String path) {
		mDocument = document;
		mPath = path;
	}

	public void addListenerForSingleValueEvent(final ValueEventListener listener) {
		Runnable answer;
		try {
			Object value = null;
			if (mDocument.exists()) {
				value = new JSONObject(new String(Files.readAllBytes(mDocument.toPath()), StandardCharsets.UTF_8));
				for (String key : mPath.split("/")) {
					if (key.length() > 0) {
						value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
					}
				}
			}
			final DataSnapshot snapshot = new DataSnapshot(mPath.substring(mPath.lastIndexOf('/') + 1), value);
			answer = new Runnable() {
				@Override
				public void run() {
					listener.onDataChange(snapshot);
				}
			};
		} catch (IOException | JSONException e) {
			final DatabaseError error = new DatabaseError();
			answer = new Runnable() {
				@Override
				public void run() {
					listener.onCancelled(error);
				}
			};
		}
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
