/*
 * Initialises Firebase when the process starts and fills a shared static list with three activity
 * class names for other code to read.
 */
package com.obvilor.myfiles;

import android.app.Activity;
import android.app.Application;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
	
	public final static List<String> mComponentNameList = new ArrayList<>();
	
	public static Activity mCurActivity;
	
	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(this);
		// Entries are appended, so the list holds these three names once because onCreate runs
		// once per process.
		mComponentNameList.add("com.obvilor.myfiles.MyFiles");
		mComponentNameList.add("com.obvilor.myfiles.SearchResultActivity");
		mComponentNameList.add("com.obvilor.myfiles.setting.Settings");
	}

}
