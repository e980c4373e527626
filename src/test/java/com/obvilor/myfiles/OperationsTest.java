/*
 * Checks that MyFiles hands copy, move, delete, details and send to UtilsService and reacts to
 * what the service reports. Before each test a completion listener is registered on Utils, and it
 * counts onCompletion calls in mCompleted. runOperation records that count, runs the service and
 * waits for the count to grow. paste long-presses a row, picks an entry by index from the menu (0
 * copy, 1 move), moves to the destination and pastes. Other tests cover the dialogs the service
 * raises, progress in the background notification, cancelling, and stopping when storage is
 * unmounted.
 */
package com.obvilor.myfiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.obvilor.myfiles.service.UtilsService;
import com.obvilor.myfiles.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Jobs O1 to O7: MyFiles hands UtilsService its work and shows what it reports.
 */
public class OperationsTest extends Host {
	/**
	 * A one-element array lets the anonymous listener raise a count that the test methods can
	 * read; it counts every completion reported during the test.
	 */
	private final int[] mCompleted = { 0 };
	private final Utils.OnCompletionListener mListener = new Utils.OnCompletionListener() {
		@Override
		public void onCompletion(int result) {
			mCompleted[0]++;
		}
	};

	@Before
	public void listen() {
		// Registering before each test and removing after keeps one test's listener from counting
		// the next test's completions.
		Utils.setOnCompletionListener(mListener);
	}

	@After
	public void stopListening() {
		Utils.removeCompletionListener(mListener);
	}

	/**
	 * Starts at mRoot, then opens the named folder from the pane so that operations act inside it.
	 */
	private void startMyFiles(String folder) {
		startMyFiles();
		click(mPane, folder);
	}

	/** Runs the operation that MyFiles started until UtilsService reports it complete. */
	private void runOperation() {
		// The count is taken before the service runs, so a completion reported during runService
		// still pushes it past the snapshot.
		int completed = mCompleted[0];
		runService();
		runUntil(() -> mCompleted[0] > completed);
	}

	/** Long-presses the row, picks copy (0) or move (1), opens the folder in the tree and pastes. */
	private void paste(String name, int which, String tree, String pane) {
		longClick(mPane, name);
		choose(which);
		// The tree click and then the pane click choose the destination; either one may be null to
		// paste into the folder already shown.
		if (tree != null) {
			click(mTree, tree);
		}
		if (pane != null) {
			click(mPane, pane);
		}
		menu(mMyFiles, R.string.paste);
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void copiesCheckedRowsToTheFolderShownAtPaste() throws Exception {
		File a = file("src/a.txt", "alpha");
		File b = file("src/b.txt", "beta");
		File c = file("src/dir/c.txt", "gamma");
		folder("dest");
		startMyFiles("src");
		// After a.txt, b.txt and dir are checked, the long-press on a.txt copies every checked
		// row, not only the pressed one.
		menu(mMyFiles, R.string.select);
		click(mPane, "a.txt");
		click(mPane, "b.txt");
		click(mPane, "dir");
		paste("a.txt", 0, "dest", null);
		runOperation();

		assertArrayEquals(bytes(a), bytes(new File(mRoot, "dest/a.txt")));
		assertArrayEquals(bytes(b), bytes(new File(mRoot, "dest/b.txt")));
		// dir is copied recursively, so its nested c.txt arrives with identical bytes.
		assertArrayEquals(bytes(c), bytes(new File(mRoot, "dest/dir/c.txt")));
		assertTrue(a.exists() && c.exists());
		// After the paste the pane shows dest's new contents, with the folder first.
		assertEquals(Arrays.asList("dir", "a.txt", "b.txt"), names(mPane));
		// The tree now shows dest open with its new dir, followed by src, which is still open with
		// its own dir.
		assertEquals(Arrays.asList(mRoot.getName(), "dest", "dir", "src", "dir"), names(mTree));

		// the media store's update for the copies shows in the action bar while it runs
		View busy = mMyFiles.getWindow().getDecorView().findViewById(
				mMyFiles.getResources().getIdentifier("progress_circular", "id", "android"));
		// The media scan's start and stop show and hide the action bar's circular progress view,
		// found by the framework id progress_circular.
		Utils.startScanMedia();
		assertEquals(View.VISIBLE, busy.getVisibility());
		Utils.stopScanMedia();
		assertEquals(View.GONE, busy.getVisibility());
	}

	@Test
	public void copyNumbersAClashingNameAndRefusesAFolderIntoItself() throws Exception {
		file("src/a.txt", "alpha");
		file("src/dir/c.txt", "gamma");
		folder("src/dirs");
		startMyFiles("src");
		// Pasting into the same folder can't reuse a.txt, so the copy is named a(Copy1).txt;
		// copying that copy continues the numbering to a(Copy2).txt.
		paste("a.txt", 0, null, null);
		runOperation();
		assertEquals("alpha", new String(bytes(new File(mRoot, "src/a(Copy1).txt"))));
		paste("a(Copy1).txt", 0, null, null);
		runOperation();
		assertTrue(new File(mRoot, "src/a(Copy2).txt").exists());

		// Copying dir into itself raises the skip dialog rather than completing, so the test waits
		// for the dialog instead of a completion.
		paste("dir", 0, null, "dir");
		runService();
		runUntil(() -> latestDialog().isShowing());
		assertEquals(mMyFiles.getString(R.string.alert_dialog_skip_title), shadowOf(latestDialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		// Skipping copies nothing, leaving only c.txt in dir, and the checked-path list is
		// cleared.
		assertEquals(1, new File(mRoot, "src/dir").list().length);
		assertTrue(Utils.mPathList.isEmpty());

		// a sibling whose name begins with the folder's is not inside it
		click(mTree, "src");
		// dirs begins with "dir" but is a sibling, so this copy goes ahead and places dir inside
		// dirs.
		paste("dir", 0, null, "dirs");
		runOperation();
		assertEquals("gamma", new String(bytes(new File(mRoot, "src/dirs/dir/c.txt"))));
	}

	@Test
	public void movesByRenameOnOneVolumeAndByCopyAcrossVolumes() throws Exception {
		file("src/a.txt", "alpha");
		file("src/dir/c.txt", "gamma");
		folder("dest");
		File card = folder("card");
		// Registering separate stats for card makes it a second volume next to mRoot.
		ShadowStatFs.registerStats(card, 1 << 10, 1 << 9, 1 << 9);
		startMyFiles("src");
		// Both folders are on one volume, so dir moves to dest and src/dir is gone afterwards.
		paste("dir", 1, "dest", null);
		runOperation();
		assertEquals("gamma", new String(bytes(new File(mRoot, "dest/dir/c.txt"))));
		assertFalse(new File(mRoot, "src/dir").exists());

		click(mTree, "src");
		// Moving to card writes a copy there and deletes the source, and the pane then shows card
		// with a.txt.
		paste("a.txt", 1, "card", null);
		runOperation();
		assertEquals("alpha", new String(bytes(new File(card, "a.txt"))));
		assertFalse(new File(mRoot, "src/a.txt").exists());
		assertEquals(Arrays.asList("a.txt"), names(mPane));
	}

	@Test
	public void moveAsksBeforeReplacingExistingNames() throws Exception {
		file("src/a.txt", "new");
		file("dest/a.txt", "old");
		startMyFiles("src");
		paste("a.txt", 1, "dest", null);
		// The existing dest/a.txt brings up the replace dialog before anything is written, so the
		// old content survives until the move is confirmed.
		runService();
		runUntil(() -> latestDialog().isShowing());
		assertEquals(mMyFiles.getString(R.string.alert_dialog_replace_title), shadowOf(latestDialog()).getTitle());
		assertEquals("old", new String(bytes(new File(mRoot, "dest/a.txt"))));

		press(DialogInterface.BUTTON_POSITIVE);
		runOperation();
		assertEquals("new", new String(bytes(new File(mRoot, "dest/a.txt"))));
		assertFalse(new File(mRoot, "src/a.txt").exists());
	}

	@Test
	public void deletesAfterConfirmation() throws Exception {
		file("src/dir/sub/c.txt", "gamma");
		startMyFiles("src");
		longClick(mPane, "dir");
		// Index 2 is delete. It asks first, so dir is still on disk until the positive button is
		// pressed.
		choose(2);
		assertTrue(new File(mRoot, "src/dir").exists());
		press(DialogInterface.BUTTON_POSITIVE);
		runOperation();
		assertFalse(new File(mRoot, "src/dir").exists());
		assertEquals(0, mPane.getCount());
		// The tree drops the deleted folder, leaving only root and src.
		assertEquals(Arrays.asList(mRoot.getName(), "src"), names(mTree));
	}

	@Test
	public void detailsOfAFileAtOnceAndOfAFolderOnceCounted() throws Exception {
		file("src/a.txt", "alpha");
		file("src/dir/b.txt", "beta");
		file("src/dir/sub/c.txt", "gamma");
		startMyFiles("src");
		longClick(mPane, "a.txt");
		// Index 4 shows details. For a file the dialog is filled at once with type and size in
		// bytes ("alpha" is 5 B), and the path comes last.
		choose(4);
		String details = shadowOf(latestDialog()).getMessage().toString();
		assertEquals("a.txt", shadowOf(latestDialog()).getTitle());
		assertTrue(details, details.startsWith("Type: txt\nSize: 5 B\n"));
		assertTrue(details, details.endsWith(new File(mRoot, "src/a.txt").getPath()));

		longClick(mPane, "dir");
		choose(4);
		// A folder's details are counted by the service, so the message is read after completion.
		// The folders are dir and sub (2), the files b.txt and c.txt (2), and the size is 4 + 5 =
		// 9 bytes.
		runOperation();
		assertEquals("Folders: 2\nFiles: 2\nSize: 9 B\nPath: " + new File(mRoot, "src/dir").getPath(),
				shadowOf(latestDialog()).getMessage().toString());
	}

	@Test
	public void sendsAFile() throws Exception {
		file("src/a.txt", "alpha");
		startMyFiles("src");
		longClick(mPane, "a.txt");
		// Index 3 sends: an ACTION_SEND with the file's MIME type and a file-provider URI as
		// EXTRA_STREAM.
		choose(3);
		Intent send = shadowOf(mMyFiles).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.obvilor.myfiles.fileprovider/root" + new File(mRoot, "src/a.txt").getPath(), stream.toString());
	}

	/** A copy slow enough to act on while it runs: 8 MiB, run in background at the low speed. */
	private File startSlowCopy() throws Exception {
		File big = new File(folder("src"), "big.bin");
		// 8 << 20 is 8 MiB of zero bytes.
		Files.write(big.toPath(), new byte[8 << 20]);
		folder("dest");
		startMyFiles("src");
		paste("big.bin", 0, "dest", null);
		runService();
		// A copy this size raises a dialog whose positive button sends the copy to the background,
		// as UtilsService.isRunInBackground confirms.
		runUntil(() -> latestDialog().isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(UtilsService.isRunInBackground);
		return new File(mRoot, "dest/big.bin");
	}

	@Test
	public void backgroundProgressGoesToTheNotificationWhoseTapReopensTheDialogThatCancels() throws Exception {
		File copy = startSlowCopy();
		NotificationManager manager = (NotificationManager) mMyFiles.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the copy has begun writing and the progress notification has been posted.
		runUntil(() -> copy.exists() && shadowOf(manager).size() == 1);
		// The notification's PendingIntent is unwrapped to the intent that tapping it would send.
		Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertFalse(latestDialog().isShowing());
		mController.newIntent(tap);
		assertTrue(latestDialog().isShowing());

		int completed = mCompleted[0];
		// The negative button cancels. The cancelled copy still reports a completion, its partial
		// file is removed and the notification is cleared.
		press(DialogInterface.BUTTON_NEGATIVE);
		runUntil(() -> mCompleted[0] > completed);
		assertFalse(copy.exists());
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void unmountingStorageStopsTheOperation() throws Exception {
		File copy = startSlowCopy();
		runUntil(() -> copy.exists());
		int completed = mCompleted[0];
		// The state is set to unmounted before the broadcast goes out, so the receiver finds
		// storage gone; the running copy then ends and its partial file is removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(mRoot)));
		runUntil(() -> mCompleted[0] > completed);
		assertFalse(copy.exists());
	}
}
