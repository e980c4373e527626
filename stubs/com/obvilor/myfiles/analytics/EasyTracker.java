package com.obvilor.myfiles.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics tracker: the analytics service can't be had here, so each event is
 * written to the log under the tag "EasyTracker" and goes nowhere else.
 */
public class EasyTracker {
	private static final EasyTracker sInstance = new EasyTracker();

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("EasyTracker", category + "/" + action + "/" + label + "/" + value);
	}
}
