/*
 * Drives the MyFiles main screen under Robolectric, with the folder tree (mTree) beside the file
 * pane (mPane). The tests cover startup, opening folders from either side, back navigation,
 * opening files, the list and grid switch, sorting, icons and thumbnails, the hidden-file and tree
 * settings, dragging the boundary and multiple choice. Each test lays out folders and files under
 * mRoot, starts the activity, acts through clicks, menus or touch events, and reads rows back by
 * name. A changed setting takes effect only after comeBack pauses and resumes the activity. Utils
 * keeps static state between tests, so the view style is reset before each one.
 */
package com.obvilor.myfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvilor.myfiles.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * Jobs B1 to B9: the folder tree beside the file pane.
 */
public class MainScreenTest extends Host {

	/**
	 * Utils.mViewStyle is static and outlives each test, so it is set back to list and every test
	 * starts with mPane as the visible pane.
	 */
	@Before
	public void clearSettings() {
		Utils.mViewStyle = Utils.VALUE_LIST_STYLE;
	}

	/**
	 * Tests write settings straight into these preferences, then call comeBack so the screen picks
	 * them up.
	 */
	private SharedPreferences settings() {
		return mMyFiles.getSharedPreferences(Utils.SHARED_NAME, 0);
	}

	/** Leaves the screen for another and comes back, as after the settings. */
	private void comeBack() {
		// Pausing and resuming through the controller runs onPause and onResume, which is where
		// the screen reads changed settings again.
		mController.pause().resume();
	}

	/**
	 * Passes no convertView, so the row is built fresh from the adapter's current state rather
	 * than from a recycled view.
	 */
	private static View view(AbsListView list, String name) {
		return list.getAdapter().getView(row(list, name), null, list);
	}

	/**
	 * Robolectric's shadow gives the resource id the drawable came from, or -1 for one not made
	 * from a resource, such as a decoded thumbnail bitmap.
	 */
	private static int icon(AbsListView list, String name) {
		ImageView icon = (ImageView) view(list, name).findViewById(R.id.icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheTreeAtTheRootBesideTheFilesOfTheCurrentFolder() throws Exception {
		folder("a/sub");
		folder("b");
		file("c.txt", "c");
		startMyFiles();
		// The app's component list must already include the settings activity once startup is
		// done.
		assertTrue(App.mComponentNameList.contains("com.obvilor.myfiles.setting.Settings"));
		// The root row is named after mRoot and comes first, followed by its subfolders; sub stays
		// out because a is still closed.
		assertEquals(Arrays.asList(mRoot.getName(), "a", "b"), names(mTree));
		// Folders come before files, so the order is a, b, then c.txt.
		assertEquals(Arrays.asList("a", "b", "c.txt"), names(mPane));
		assertEquals(mRoot.getPath(), ((TextView) mMyFiles.findViewById(R.id.tree_path)).getText().toString());
	}

	@Test
	public void foldersOpenFromTheTreeOrThePaneAndBackGoesUpThenLeaves() {
		folder("a/sub/deep");
		folder("b");
		startMyFiles();
		// Opening a from the pane also expands it in the tree, which inserts sub right after a and
		// before b.
		click(mPane, "a");
		assertEquals(Arrays.asList("sub"), names(mPane));
		assertEquals(Arrays.asList(mRoot.getName(), "a", "sub", "b"), names(mTree));
		// The open folder gets the open-folder icon and the highlighted background, while its
		// siblings keep the normal selector.
		assertEquals(R.drawable.folder_open, icon(mTree, "a"));
		assertEquals(R.drawable.email_inbox_line_center, shadowOf(view(mTree, "a").getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.list_selector_background, shadowOf(view(mTree, "b").getBackground()).getCreatedFromResId());

		// Clicking an open folder in the tree collapses it, which removes sub and switches the
		// icon back to closed.
		click(mTree, "a");
		assertEquals(Arrays.asList(mRoot.getName(), "a", "b"), names(mTree));
		assertEquals(R.drawable.folder_close, icon(mTree, "a"));
		// Reopening a and then opening sub from the pane leaves the tree showing root, a, sub and
		// deep in a chain, with b after them.
		click(mTree, "a");
		click(mPane, "sub");
		assertEquals(Arrays.asList(mRoot.getName(), "a", "sub", "deep", "b"), names(mTree));
		assertEquals(Arrays.asList("deep"), names(mPane));

		// Back first moves mCurPath up one level, here from a/sub to a, without closing the
		// screen.
		mMyFiles.onBackPressed();
		assertEquals(new File(mRoot, "a").getPath(), Utils.mCurPath);
		assertEquals(Arrays.asList("sub"), names(mPane));
		mMyFiles.onBackPressed();
		assertEquals(Arrays.asList("a", "b"), names(mPane));
		assertFalse(mMyFiles.isFinishing());
		// Only a back press at the root finishes the activity.
		mMyFiles.onBackPressed();
		assertTrue(mMyFiles.isFinishing());
	}

	@Test
	public void aFileOpensInTheAppForItsTypeThroughTheFileProvider() throws Exception {
		File text = file("c.txt", "c");
		file("d.nosuchtype", "d");
		startMyFiles();
		click(mPane, "c.txt");
		// getNextStartedActivity hands back the intent that the click started.
		Intent view = shadowOf(mMyFiles).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The URI joins the file provider's authority, the root path name and the file's absolute
		// path.
		assertEquals("content://com.obvilor.myfiles.fileprovider/root" + text.getPath(), view.getData().toString());
		// The viewer gets read permission only: the flags equal exactly that one bit.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());

		// An extension with no known MIME type starts nothing and shows the can-not-open toast
		// instead.
		click(mPane, "d.nosuchtype");
		assertNull(shadowOf(mMyFiles).getNextStartedActivity());
		assertEquals(mMyFiles.getString(R.string.access_can_not_open), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMenuSwitchesListAndGridAndKeepsTheChoice() throws Exception {
		file("c.txt", "c");
		startMyFiles();
		AbsListView grid = (AbsListView) mMyFiles.findViewById(R.id.file_gridview);
		// Switching to grid hides the list pane, shows the grid with the same rows and saves the
		// style under SHARED_KEY_VIEW_STYLE.
		menu(mMyFiles, R.string.menu_grid);
		assertEquals(View.GONE, mPane.getVisibility());
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(Arrays.asList("c.txt"), names(grid));
		assertEquals(Utils.VALUE_GRID_STYLE, settings().getString(Utils.SHARED_KEY_VIEW_STYLE, null));

		// The grid is still shown after a pause and resume, so the saved choice survives leaving
		// the screen.
		comeBack();
		assertEquals(View.VISIBLE, grid.getVisibility());
		menu(mMyFiles, R.string.menu_list);
		assertEquals(View.VISIBLE, mPane.getVisibility());
		assertEquals(Arrays.asList("c.txt"), names(mPane));
	}

	@Test
	public void theSortSpinnerAndTheSortSettingsOrderThePane() throws Exception {
		file("b.txt", "bb");
		file("a.txt", "aaaaa");
		folder("z");
		startMyFiles();
		// With the default settings, folder z leads and the files follow by name.
		assertEquals(Arrays.asList("z", "a.txt", "b.txt"), names(mPane));
		((Spinner) mMyFiles.findViewById(R.id.sort_spinner)).setSelection(2);
		// The spinner delivers its selection through a posted callback, so the main looper has to
		// run before the pane reorders. Index 2 is size, stored as VALUE_SORT_SIZE.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Utils.VALUE_SORT_SIZE, settings().getString(Utils.SHARED_KEY_SORT, null));
		// Sorted by size ascending, b.txt (2 bytes) comes before a.txt (5 bytes), and z stays on
		// top.
		assertEquals(Arrays.asList("z", "b.txt", "a.txt"), names(mPane));

		// With mixed style and descending order, applied on resume, z is no longer pinned first
		// and a.txt (5 bytes) now precedes b.txt (2 bytes).
		settings().edit().putInt(Utils.SHARED_KEY_SORT_STYLE, Utils.MIXED_SORT).putInt(Utils.SHARED_KEY_ASC_DES_SORT, Utils.DES_SORT).commit();
		comeBack();
		assertEquals(Arrays.asList("a.txt", "b.txt", "z"), names(mPane));
	}

	@Test
	public void rowsShowTheirIconsAndImagesAThumbnailWhileTheSettingAllows() throws Exception {
		folder("a");
		file("c.txt", "c");
		file("p.png", "not decoded by the host");
		startMyFiles();
		// The root row uses the sdcard icon, a folder uses the folder icon, and a text file uses
		// the txt thumbnail.
		assertEquals(R.drawable.sdcard, icon(mTree, mRoot.getName()));
		assertEquals(R.drawable.folder, icon(mTree, "a"));
		assertEquals(R.drawable.ic_txt_thumb, icon(mPane, "c.txt"));
		// The image row's ImageView carries the file's path as its tag. Its thumbnail arrives
		// later, so the test waits until the drawable no longer comes from a resource.
		ImageView image = (ImageView) mPane.findViewWithTag(new File(mRoot, "p.png").getPath());
		runUntil(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == -1);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		// a thumbnail recycled after it was cached is not handed out again
		((BitmapDrawable) image.getDrawable()).getBitmap().recycle();
		assertEquals(R.drawable.ic_images_thumb, icon(mPane, "p.png"));

		// The setting is a |-separated list of kinds. Once images are left out of it, png rows
		// show only the generic image icon after resume.
		settings().edit().putString(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, "apk|video").commit();
		comeBack();
		assertEquals(R.drawable.ic_images_thumb, icon(mPane, "p.png"));
	}

	@Test
	public void hiddenFilesAndTheFolderTreeFollowTheirSettings() throws Exception {
		folder(".hidden");
		file(".h.txt", "h");
		folder("a");
		startMyFiles();
		// Names that start with a dot are left out of both the pane and the tree by default.
		assertEquals(Arrays.asList("a"), names(mPane));
		assertEquals(Arrays.asList(mRoot.getName(), "a"), names(mTree));

		settings().edit().putBoolean(Utils.SHARED_KEY_SHOW_HIDDEN_FILES, true).commit();
		comeBack();
		// With hidden files shown, folders still come first: .hidden and a, then .h.txt.
		assertEquals(Arrays.asList(".hidden", "a", ".h.txt"), names(mPane));
		assertEquals(Arrays.asList(mRoot.getName(), ".hidden", "a"), names(mTree));
		assertEquals(View.VISIBLE, mTree.getVisibility());

		// With the folder-list setting off, the tree is hidden entirely once the screen resumes.
		settings().edit().putBoolean(Utils.SHARED_KEY_SHOW_FOLDER_LIST, false).commit();
		comeBack();
		assertEquals(View.GONE, mTree.getVisibility());
	}

	/**
	 * Dispatches one synthetic touch at x, with y fixed at 10, straight to the pane. The event is
	 * recycled afterwards because MotionEvent.obtain draws from a shared pool.
	 */
	private void touch(int action, float x) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
		mPane.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void draggingFromThePanesLeftEdgeMovesTheBoundary() {
		startMyFiles();
		int width = mTree.getLayoutParams().width;
		// A press exactly at Utils.DragMaxWidth is outside the drag zone, so the move that follows
		// leaves the tree width unchanged.
		touch(MotionEvent.ACTION_DOWN, Utils.DragMaxWidth);
		touch(MotionEvent.ACTION_MOVE, 200);
		assertEquals(width, mTree.getLayoutParams().width);

		// A press one pixel inside the limit starts a drag, and moving to x = 200 sets the tree
		// width to 200.
		touch(MotionEvent.ACTION_DOWN, Utils.DragMaxWidth - 1);
		touch(MotionEvent.ACTION_MOVE, 200);
		assertEquals(200, mTree.getLayoutParams().width);
		touch(MotionEvent.ACTION_UP, 200);
	}

	@Test
	public void multipleChoiceChecksAndUnchecksRowsInTheListAndTheGrid() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		startMyFiles();
		// Before select mode, each row's check box is hidden.
		assertEquals(View.GONE, view(mPane, "a.txt").findViewById(R.id.check).getVisibility());
		// In select mode a click toggles a row's check instead of opening the file.
		menu(mMyFiles, R.string.select);
		click(mPane, "a.txt");
		assertTrue(((CheckBox) view(mPane, "a.txt").findViewById(R.id.check)).isChecked());
		// a.txt is clicked a second time, which unchecks it, so only b.txt is left in
		// Utils.mPathList.
		click(mPane, "a.txt");
		click(mPane, "b.txt");
		assertFalse(((CheckBox) view(mPane, "a.txt").findViewById(R.id.check)).isChecked());
		assertTrue(((CheckBox) view(mPane, "b.txt").findViewById(R.id.check)).isChecked());
		assertEquals(1, Utils.mPathList.size());

		// The checks carry over to the grid, where a checked name is drawn red and an unchecked
		// one black.
		menu(mMyFiles, R.string.menu_grid);
		AbsListView grid = (AbsListView) mMyFiles.findViewById(R.id.file_gridview);
		assertEquals(Color.RED, ((TextView) view(grid, "b.txt").findViewById(R.id.name)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) view(grid, "a.txt").findViewById(R.id.name)).getCurrentTextColor());
	}
}
