/*
 * Drives the Settings screen through Robolectric on top of Host's running MyFiles activity. Each
 * test opens it from MyFiles' menu, reads or changes preferences by key, and checks the stored
 * preferences, the Utils fields and MyFiles' lists. The helpers keep needed steps in order: a
 * click is followed by idling the main looper so that any dialog it posts is shown before
 * ShadowAlertDialog.getLatestAlertDialog is read. goBack finishes Settings before resuming
 * MyFiles, and the checks that follow it rely on that resume. The about and clear-cache tests
 * check effects outside the screen: started intents, EasyTracker log lines, the cache folder and
 * the search history.
 */
package com.obvilor.myfiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.SearchRecentSuggestions;
import android.util.SparseBooleanArray;

import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.setting.Settings;
import com.obvilor.myfiles.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs T1 to T4: setting.Settings, opened from MyFiles' menu.
 */
public class SettingsTest extends Host {
	/**
	 * Set by openSettings and null before it runs, so every helper below needs openSettings first.
	 */
	private Settings mSettings;

	/**
	 * The same preferences file the app reads, opened in private mode (0), so values put here
	 * before openSettings are the ones the screen shows.
	 */
	private SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Utils.SHARED_NAME, 0);
	}

	private void openSettings() {
		startMyFiles();
		menu(mMyFiles, R.string.menu_settings);
		// Settings is built from the intent that MyFiles' menu started, so this fails if that menu
		// item starts nothing.
		mSettings = start(Settings.class, shadowOf(mMyFiles).getNextStartedActivity()).get();
	}

	/** Goes back from the settings to MyFiles. */
	private void goBack() {
		mSettings.finish();
		// Pausing and resuming MyFiles stands for its return from Settings; the later checks on
		// Utils fields, the tree and the pane depend on this resume.
		mController.pause().resume();
	}

	private Preference preference(String key) {
		return mSettings.findPreference(key);
	}

	/** Taps the preference, and lets a dialog it opens be drawn. */
	private void tap(String key) {
		preference(key).performClick(mSettings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the preference and picks the entry of the dialog it opens. */
	private void pick(String key, int which) {
		tap(key);
		// The row click goes to the dialog's own listener; the second test expects these clicks to
		// be stored even though only the sort dialog gets a positive-button press.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> checked(AlertDialog dialog) {
		List<String> checked = new ArrayList<String>();
		// Walks every row and keeps the text of the rows marked true, so a stored "type|case"
		// gives [By type, Case-sensitive].
		SparseBooleanArray positions = dialog.getListView().getCheckedItemPositions();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (positions.get(i)) {
				checked.add(dialog.getListView().getItemAtPosition(i).toString());
			}
		}
		return checked;
	}

	@Test
	public void eachPreferenceShowsItsStoredValue() {
		File card = folder("card");
		StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
		// A mounted volume beside the primary storage adds the third root choice, "Storage 2",
		// with the card folder as its value.
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "Card", Process.myUserHandle(), "mounted").build());
		// Values are stored before Settings opens; the multi-choice ones, search mode and
		// thumbnails, are stored as "|"-joined tokens.
		settings().edit().putBoolean(Utils.SHARED_KEY_SHOW_HIDDEN_FILES, true).putBoolean(Utils.SHARED_KEY_SHOW_FOLDER_LIST, false)
				.putString(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, "image").putInt(Utils.SHARED_KEY_SORT_STYLE, Utils.MIXED_SORT)
				.putString(Utils.SHARED_KEY_RUN_SPEED, "0").putString(Utils.SHARED_KEY_ROOT_NODE, "/")
				.putString(Utils.SHARED_KEY_SEARCH_MODE, "type|case").putBoolean(Utils.SHARED_KEY_CLEAR_CACHE_ON_EXIT, true).commit();
		openSettings();
		assertTrue(((CheckBoxPreference) preference("key_show_hidden_files")).isChecked());
		assertFalse(((CheckBoxPreference) preference("key_show_folder_list")).isChecked());
		assertEquals("0", ((ListPreference) preference("key_run_speed")).getValue());
		ListPreference root = (ListPreference) preference("key_root_node");
		assertEquals("/", root.getValue());
		assertArrayEquals(new String[] { "Root (/)", "Storage", "Storage 2" }, root.getEntries());
		assertArrayEquals(new String[] { "/", Utils.LONG_SDCARD_PATH, card.getPath() }, root.getEntryValues());
		assertEquals("type|case", ((ListPreference) preference("key_search_mode")).getValue());
		assertTrue(((CheckBoxPreference) preference("key_clear_cache_on_exit")).isChecked());

		tap("key_show_thumbnail_list");
		assertEquals(Arrays.asList("Images"), checked(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tap("key_search_mode");
		assertEquals(Arrays.asList("By type", "Case-sensitive"), checked(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tap("key_sort_style");
		// Sort style is stored as an int, not a string, and the single-choice dialog is expected
		// to mark row 0 for MIXED_SORT.
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void aChangeIsStoredAndTakesEffectInTheMainScreenAndSearch() {
		folder(".hidden");
		folder("a");
		openSettings();
		// Show hidden starts unset here, so one tap turns it on, as the first assert below
		// expects.
		tap("key_show_hidden_files");
		pick("key_root_node", 0);
		pick("key_run_speed", 0);
		pick("key_search_mode", 0);
		pick("key_show_thumbnail_list", 1);
		// MIXED_SORT is used as the row index here; after the positive press the test expects
		// mAscDesSort to be DES_SORT.
		pick("key_sort_style", Utils.MIXED_SORT);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings().getBoolean(Utils.SHARED_KEY_SHOW_HIDDEN_FILES, false));
		assertEquals("/", settings().getString(Utils.SHARED_KEY_ROOT_NODE, null));
		assertEquals("0", settings().getString(Utils.SHARED_KEY_RUN_SPEED, null));
		// Toggling row 0 of the search dialog leaves only "type"; row 1 of the thumbnail dialog
		// gives "apk|video", which drops images, so isShowImageThumbs is false after goBack.
		assertEquals("type", settings().getString(Utils.SHARED_KEY_SEARCH_MODE, null));
		assertEquals("apk|video", settings().getString(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, null));
		assertEquals("type", ((ListPreference) preference("key_search_mode")).getValue());

		goBack();
		assertEquals("/", Utils.mTopsidePath);
		assertEquals("/", ((FileItem) mTree.getAdapter().getItem(0))._path);
		assertEquals(Arrays.asList("a", ".hidden"), names(mPane));
		// A stored run speed of "0" is expected to become HSPEED_RUNNING.
		assertEquals(Utils.HSPEED_RUNNING, Utils.mRunSpeed);
		assertTrue(Utils.isSearchByType);
		assertFalse(Utils.isShowImageThumbs);
		assertEquals(Utils.MIXED_SORT, Utils.mSortStyle);
		assertEquals(Utils.DES_SORT, Utils.mAscDesSort);
	}

	@Test
	public void aboutOpensTheStoreElseTheWebPageAndLogsEachEvent() {
		openSettings();
		tap("key_about");
		press(DialogInterface.BUTTON_POSITIVE);
		// With no recommended app stored, the positive button opens a market search for the
		// publisher and logs category/action/label/value as one line.
		assertEquals(Uri.parse("market://search?q=pub:Example Studio"), shadowOf(mSettings).getNextStartedActivity().getData());
		assertEquals("ads_info/open_playlist/Example Studio/1", ShadowLog.getLogsForTag("EasyTracker").get(0).msg);

		// no store app is there; a browser is
		settings().edit().putString(Utils.SHARED_KEY_RECOMMEND_URI, "com.example.game").commit();
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		// With checkActivities on, starting an intent that no activity resolves throws, so the
		// market intent fails and only the registered https page can open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap("key_about");
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(web.getData(), shadowOf(mSettings).getNextStartedActivity().getData());
		// Index 0 holds the first press's event; the failed market attempt logs open_exception
		// before the web fallback logs open_web.
		assertEquals("ads_info/open_exception/play_com.example.game/1", ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
		assertEquals("ads_info/open_web/setting_com.example.game/1", ShadowLog.getLogsForTag("EasyTracker").get(2).msg);
	}

	@Test
	public void clearCacheOnExitEmptiesTheCacheFolderAndTheSearchHistory() throws Exception {
		openSettings();
		tap("key_clear_cache_on_exit");
		goBack();
		File cached = new File(mMyFiles.getCacheDir(), "thumbs/a.png");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		// Mode 1 keeps queries only; saving runs on a background thread, so the test waits until
		// the provider holds one row.
		new SearchRecentSuggestions(mMyFiles, "com.obvilor.myfiles.provider.SuggestionProvider", 1).saveRecentQuery("report", null);
		runUntil(() -> recentQueries() == 1);

		mMyFiles.onBackPressed();
		// The cache, subfolders included, and the history are expected to be empty once MyFiles is
		// destroyed after the back press.
		mController.pause().stop().destroy();
		assertEquals(0, mMyFiles.getCacheDir().list().length);
		assertEquals(0, recentQueries());
	}
}
