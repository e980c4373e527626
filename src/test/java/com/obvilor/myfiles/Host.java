package com.obvilor.myfiles;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.custom.CustomAlertDialog;
import com.obvilor.myfiles.service.UtilsService;
import com.obvilor.myfiles.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: mounted external storage with disk space (Utils reads its path
 * once, so every test uses that folder, emptied), activities and the service started as Android
 * would, and the paused main looper run while UtilsService's workers do theirs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	protected File mRoot;
	protected ActivityController<MyFiles> mController;
	protected MyFiles mMyFiles;
	protected ListView mTree;
	protected ListView mPane;
	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();
	private ServiceController<UtilsService> mService;

	@Before
	public void mountStorage() throws IOException {
		mRoot = new File(Utils.LONG_SDCARD_PATH);
		delete(mRoot);
		mRoot.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(mRoot.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(mRoot, 1 << 20, 1 << 19, 1 << 19);
		Utils.mTopsidePath = Utils.LONG_SDCARD_PATH;
		Utils.mCurPath = Utils.LONG_SDCARD_PATH;
		Utils.isScanning = false;
		UtilsService.isRunning = false;
		UtilsService.isRunInBackground = false;
		Utils.clearListCache();
	}

	/** Leaves each activity as a user would, so it unregisters from Utils. */
	@After
	public void leave() {
		for (ActivityController<?> controller : mControllers) {
			if (!controller.get().isDestroyed()) {
				controller.get().finish();
				controller.pause().stop().destroy();
			}
		}
		if (mService != null) {
			mService.destroy();
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		file.delete();
	}

	protected File file(String path, String text) throws IOException {
		File file = new File(mRoot, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected File folder(String path) {
		File folder = new File(mRoot, path);
		folder.mkdirs();
		return folder;
	}

	protected <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		mControllers.add(controller);
		return controller;
	}

	protected void startMyFiles() {
		mController = start(MyFiles.class, null);
		mMyFiles = mController.get();
		mTree = (ListView) mMyFiles.findViewById(R.id.tree_listview);
		mPane = (ListView) mMyFiles.findViewById(R.id.file_listview);
	}

	/** Runs the main looper, its clock included, until the condition holds or ten seconds pass. */
	protected static void runUntil(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Sends a broadcast as the system would, and lets the receivers hear it. */
	protected static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many queries the recent suggestions hold. */
	protected static int recentQueries() {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.obvilor.myfiles.provider.SuggestionProvider/suggestions"), null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Starts UtilsService for the intent that the app started last, as the host would. */
	protected void runService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (mService == null) {
			mService = Robolectric.buildService(UtilsService.class, intent).create();
		}
		mService.withIntent(intent).startCommand(0, 1);
	}

	/** Selects the option menu's entry of that title, through the activity's own menu code. */
	protected static void menu(Activity activity, int titleId) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && item.getTitle().toString().equals(activity.getString(titleId))) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu entry " + activity.getString(titleId));
	}

	protected static CustomAlertDialog latestDialog() {
		return (CustomAlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses the button of the dialog shown last; the dialog hears it through the main looper. */
	protected static void press(int whichButton) {
		latestDialog().getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the entry of the dialog's list. */
	protected static void choose(int which) {
		latestDialog().getListView().performItemClick(null, which, which);
	}

	/** The row that shows the file of that name. */
	protected static int row(AbsListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((FileItem) list.getAdapter().getItem(i))._display_name.equals(name)) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The names of the list's rows, in their order. */
	protected static List<String> names(AbsListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((FileItem) list.getAdapter().getItem(i))._display_name);
		}
		return names;
	}

	protected static void click(AbsListView list, String name) {
		int position = row(list, name);
		list.performItemClick(null, position, position);
	}

	protected static void longClick(AbsListView list, String name) {
		int position = row(list, name);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}
}
