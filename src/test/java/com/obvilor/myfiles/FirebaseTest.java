/*
 * Tests how the action config of node admbld reaches MyFiles and the IFBFirebaseCallback. Each
 * test writes the database as JSON into firebase_database.json in the app's files folder, from
 * which the wrapper is expected to read it. The answers are expected only after the main looper
 * runs, so every test idles it before asserting. The tests expect the children to arrive as maps
 * of text, and an empty or missing node to produce no callback.
 */
package com.obvilor.myfiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvilor.myfiles.firebase.FBFirebaseWrapper;
import com.obvilor.myfiles.firebase.IFBFirebaseCallback;
import com.obvilor.myfiles.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Job F1: the action config of node "admbld", read from the database.
 */
public class FirebaseTest extends Host {

	private static void database(String json) throws Exception {
		File document = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase_database.json");
		Files.write(document.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void myFilesKeepsTheActionConfigAsSettings() throws Exception {
		// Two children whose keys are stored flat, one from each: recommend_uri under gifts and
		// recommend_state under other. The number 1 is expected back as the text "1".
		database("{\"admbld\": {\"gifts\": {\"recommend_uri\": \"com.example.game\"}, \"other\": {\"recommend_state\": 1}}}");
		startMyFiles();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.example.game", Utils.mSharedPreferences.getString(Utils.SHARED_KEY_RECOMMEND_URI, null));
		assertEquals("1", Utils.mSharedPreferences.getString(Utils.SHARED_KEY_RECOMMEND_STATE, null));
	}

	@Test
	public void childrenArriveAsMapsOfTextAndAnEmptyNodeGivesNoCallback() throws Exception {
		final List<HashMap<String, HashMap<String, String>>> answers = new ArrayList<HashMap<String, HashMap<String, String>>>();
		FBFirebaseWrapper wrapper = new FBFirebaseWrapper();
		wrapper.setCallback(new IFBFirebaseCallback() {
			@Override
			public void callbackActions(HashMap<String, HashMap<String, String>> actions) {
				answers.add(actions);
			}
		});
		// A number and a nested object: 30 is expected as "30", and the object under sizes as its
		// map text, "{w=320}".
		database("{\"admbld\": {\"banner\": {\"timeout\": 30, \"sizes\": {\"w\": 320}}}}");
		wrapper.getActionInfo();
		shadowOf(Looper.getMainLooper()).idle();
		HashMap<String, String> banner = new HashMap<String, String>();
		banner.put("timeout", "30");
		banner.put("sizes", "{w=320}");
		HashMap<String, HashMap<String, String>> expected = new HashMap<String, HashMap<String, String>>();
		expected.put("banner", banner);
		assertEquals(1, answers.size());
		assertEquals(expected, answers.get(0));

		// Neither an empty admbld nor a database without admbld should call back, so after both
		// reads the count stays at the one earlier answer.
		database("{\"admbld\": {}}");
		wrapper.getActionInfo();
		database("{\"other\": 1}");
		wrapper.getActionInfo();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
	}
}
