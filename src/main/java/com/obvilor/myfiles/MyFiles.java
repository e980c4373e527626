/*
 * Shows a folder tree beside a file pane (list or grid) and lets the user open, select, copy,
 * move, delete, send and inspect files. Shared state lives in Utils statics: the current folder,
 * the selection in Utils.mPathList, the pending operation and the choice mode. The actual work is
 * handed to UtilsService. The service reports back through the Utils listeners registered in
 * onCreate, which show the progress dialog, ask skip or replace questions, and finally relist the
 * pane and recheck the tree. onCreate must set Utils.mSharedPreferences before onResume reads the
 * settings. onResume then builds the file adapter before showTree fills it.
 */
package com.obvilor.myfiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvilor.myfiles.adapter.FileGridAdapter;
import com.obvilor.myfiles.adapter.FileListAdapter;
import com.obvilor.myfiles.adapter.ListAdapter;
import com.obvilor.myfiles.adapter.TreeListAdapter;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.common.PathItem;
import com.obvilor.myfiles.custom.CustomAlertDialog;
import com.obvilor.myfiles.custom.FileGridView;
import com.obvilor.myfiles.custom.FileListView;
import com.obvilor.myfiles.firebase.FBFirebaseWrapper;
import com.obvilor.myfiles.firebase.IFBFirebaseCallback;
import com.obvilor.myfiles.service.UtilsService;
import com.obvilor.myfiles.setting.Settings;
import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The main screen: the folder tree beside the file pane, and the operations that UtilsService
 * runs on the selected files.
 */
public class MyFiles extends Activity implements
Utils.OnPreparedListener, Utils.OnUpdateListener, Utils.OnCompletionListener, Utils.OnMediaScanListener,
AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
FileListView.DragListener, FileGridView.DragListener, IFBFirebaseCallback {
	/**
	 * Item ids of the options menu; onPrepareOptionsMenu looks up MENU_STYLE and MENU_PASTE by id,
	 * and onOptionsItemSelected switches on all five.
	 */
	private static final int MENU_SEARCH = 1;
	private static final int MENU_STYLE = 2;
	private static final int MENU_SELECT = 3;
	private static final int MENU_PASTE = 4;
	private static final int MENU_SETTINGS = 5;
	/** Sort keys in the order of the sort spinner's entries. */
	private static final String[] SORT_VALUES = { Utils.VALUE_SORT_NAME, Utils.VALUE_SORT_TYPE, Utils.VALUE_SORT_SIZE, Utils.VALUE_SORT_MODIFIED };

	private ListView mTreeListView;
	private FileListView mFileListView;
	private FileGridView mFileGridView;
	private TextView mTreePath;
	private TreeListAdapter mTreeListAdapter;
	/**
	 * Whichever of the list or grid adapter initFileAdapter made last; every pane update goes
	 * through this field, so it must be replaced together with the visible view.
	 */
	private ListAdapter mFileAdapter;
	/** The row long-pressed last. */
	private FileItem mItem;
	/**
	 * Built on the first showProgressDialog and reused afterwards; the three views below point
	 * into it and stay null until then, which is why updateProgressDialog checks this field first.
	 */
	private Dialog mProgressDialog;
	private TextView mPercentage;
	private ProgressBar mProgressBar;
	private TextView mProgressMessage;
	/** Drops an operation that waited for an answer. */
	private final DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			Utils.clearListCache();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features before setContentView; this one lets onMediaScanStart
		// and onMediaScanStop show the indeterminate spinner in the title bar.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.window);
		// Set before anything reads settings; the sort lookup below and onResume both depend on
		// this static being filled here.
		Utils.mSharedPreferences = getSharedPreferences(Utils.SHARED_NAME, MODE_PRIVATE);
		Utils.ScreenWidth = getResources().getDisplayMetrics().widthPixels;
		// A twentieth of the screen: at 1080 px this is 54, so drag can widen the tree to at most
		// 1026 px and the pane always keeps 54 px.
		Utils.DragMaxWidth = Utils.ScreenWidth / 20;

		mTreePath = (TextView) findViewById(R.id.tree_path);
		mTreeListView = (ListView) findViewById(R.id.tree_listview);
		mTreeListAdapter = new TreeListAdapter(this);
		mTreeListView.setAdapter(mTreeListAdapter);
		mTreeListView.setOnItemClickListener(this);
		mFileListView = (FileListView) findViewById(R.id.file_listview);
		mFileGridView = (FileGridView) findViewById(R.id.file_gridview);
		// Both views get the same listeners because only one is visible at a time, and
		// initFileAdapter can switch between them later without registering again.
		mFileListView.setOnItemClickListener(this);
		mFileListView.setOnItemLongClickListener(this);
		mFileListView.setDragListener(this);
		mFileGridView.setOnItemClickListener(this);
		mFileGridView.setOnItemLongClickListener(this);
		mFileGridView.setDragListener(this);

		Spinner sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
		// The entries must stay in the same order as SORT_VALUES, since onItemSelected uses the
		// spinner position as an index into it.
		sortSpinner.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new CharSequence[] {
				getText(R.string.name), getText(R.string.type), getText(R.string.size), getText(R.string.time) }));
		String sort = Utils.mSharedPreferences.getString(Utils.SHARED_KEY_SORT, Utils.VALUE_SORT_NAME);
		// A stored key that matches no entry leaves the spinner at its first entry, name.
		for (int i = 0; i < SORT_VALUES.length; i++) {
			if (SORT_VALUES[i].equals(sort)) {
				sortSpinner.setSelection(i);
			}
		}
		sortSpinner.setOnItemSelectedListener(this);

		// Each registration is paired with a removal in onDestroy, so Utils stops calling this
		// instance once it is gone.
		Utils.setOnPreparedListener(this);
		Utils.setOnUpdateListener(this);
		Utils.setOnCompletionListener(this);
		Utils.setOnMediaScanListener(this);
		FBFirebaseWrapper firebaseWrapper = new FBFirebaseWrapper();
		firebaseWrapper.setCallback(this);
		// The answer arrives later in callbackActions; the wrapper itself is not kept.
		firebaseWrapper.getActionInfo();
		// Handles a fresh start from the intent; onNewIntent handles the case where the activity
		// already exists.
		showDialogIfAsked(getIntent());
	}

	@Override
	protected void onStart() {
		App.mCurActivity = this;
		super.onStart();
	}

	/**
	 * Settings may have changed while another screen was on top, so they are read again and the
	 * tree and the pane are rebuilt with them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences preferences = Utils.mSharedPreferences;
		Utils.mViewStyle = preferences.getString(Utils.SHARED_KEY_VIEW_STYLE, Utils.VALUE_LIST_STYLE);
		Utils.mSortStyle = preferences.getInt(Utils.SHARED_KEY_SORT_STYLE, Utils.FOLDER_AT_TOP);
		Utils.mAscDesSort = preferences.getInt(Utils.SHARED_KEY_ASC_DES_SORT, Utils.ASC_SORT);
		Utils.mTopsidePath = preferences.getString(Utils.SHARED_KEY_ROOT_NODE, Utils.VALUE_SDCARD_NODE);
		Utils.isIgnorePoint = preferences.getBoolean(Utils.SHARED_KEY_SHOW_HIDDEN_FILES, Utils.VALUE_DEFAULT_SHOW_HIDDEN_FILES);
		Utils.isShowFolderList = preferences.getBoolean(Utils.SHARED_KEY_SHOW_FOLDER_LIST, true);
		String thumbs = preferences.getString(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST, Utils.VALUE_THUMBS_DEFAULT);
		// The setting is one string tested by substring, so for example a value that holds "apk"
		// and "video" but not "image" turns on apk and video thumbnails only.
		Utils.isShowApkThumbs = thumbs.contains("apk");
		Utils.isShowImageThumbs = thumbs.contains("image");
		Utils.isShowVideoThumbs = thumbs.contains("video");
		String searchMode = preferences.getString(Utils.SHARED_KEY_SEARCH_MODE, Utils.VALUE_SEARCH_MODE);
		Utils.isSearchByType = searchMode.contains("type");
		Utils.isCaseSensitive = searchMode.contains("case");
		// The speed is stored as text; a value that is not a decimal integer makes parseInt throw
		// here.
		Utils.mRunSpeed = Integer.parseInt(preferences.getString(Utils.SHARED_KEY_RUN_SPEED, String.valueOf(Utils.LSPEED_RUNNING)));
		Utils.isClearCacheOnExit = preferences.getBoolean(Utils.SHARED_KEY_CLEAR_CACHE_ON_EXIT, false);

		// When hidden, the tree is still filled by showTree below, so showing it again later needs
		// no rebuild.
		mTreeListView.setVisibility(Utils.isShowFolderList ? View.VISIBLE : View.GONE);
		// The adapter must exist before showTree, because each openFolder writes the folder's list
		// into mFileAdapter.
		initFileAdapter();
		showTree();
	}

	private void initFileAdapter() {
		if (Utils.mViewStyle.equals(Utils.VALUE_GRID_STYLE)) {
			mFileListView.setVisibility(View.GONE);
			mFileGridView.setVisibility(View.VISIBLE);
			mFileAdapter = new FileGridAdapter(this, mFileGridView);
			mFileGridView.setAdapter(mFileAdapter);
		} else {
			mFileGridView.setVisibility(View.GONE);
			mFileListView.setVisibility(View.VISIBLE);
			mFileAdapter = new FileListAdapter(this, mFileListView);
			mFileListView.setAdapter(mFileAdapter);
		}
	}

	/**
	 * Roots the tree at Utils.mTopsidePath and opens each folder down to Utils.mCurPath, or only
	 * the root when the current folder lies outside it.
	 */
	private void showTree() {
		// Collects the ancestors of the current folder up to but not including the top, nearest to
		// the top first: with top /sdcard and current /sdcard/a/b the list is /sdcard/a then
		// /sdcard/a/b.
		LinkedList<String> paths = new LinkedList<String>();
		File file = new File(Utils.mCurPath);
		while (file != null && !file.getPath().equals(Utils.mTopsidePath)) {
			paths.addFirst(file.getPath());
			file = file.getParentFile();
		}
		// Reaching null means the current folder is not under the top, for example /data with top
		// /sdcard, so only the top is opened; when current equals the top the list is already
		// empty.
		if (file == null) {
			paths.clear();
		}
		mTreeListAdapter.clear();
		mTreeListAdapter.add(Utils.mUtilsScanner.getFolderItemForPath(Utils.mTopsidePath));
		// This call overwrites Utils.mCurPath with the top, but the paths were collected first, so
		// the loop below restores the deeper folder.
		openFolder(Utils.mTopsidePath, true);
		for (String path : paths) {
			// Stops at the first folder that no longer exists as a directory; the current folder
			// then stays at the last ancestor that opened.
			if (!new File(path).isDirectory()) {
				break;
			}
			openFolder(path, false);
		}
	}

	/**
	 * Lists the folder in the pane and marks it in the tree. Its tree row is expanded, or with
	 * toggle collapsed again when it is open.
	 */
	private void openFolder(String path, boolean toggle) {
		Utils.mCurPath = path;
		mTreePath.setText(path);
		List<FileItem> list = new ArrayList<FileItem>();
		// Fills a fresh list rather than the adapter's old one, so the previous listing is
		// replaced whole.
		Utils.mUtilsScanner.createListItemForPath(list, path);
		mFileAdapter.setList(list);
		// Sorted before the notify so the rows appear in the spinner's order at once.
		mFileAdapter.sortList();
		mFileAdapter.notifyDataSetChanged();
		// -1 means the tree has no row for this folder; then only the pane changes, and the tree's
		// marked position stays as it was.
		int position = mTreeListAdapter.getPositionForPath(path);
		if (position != -1) {
			Utils.mTreeListPosition = position;
			// The tree's children for this row come from the folders of the pane list just loaded,
			// so tree and pane show the same folders.
			if (toggle || !mTreeListAdapter.getTreeItemStateByPath(path)) {
				mTreeListAdapter.checkTreeListByFileList(mFileAdapter.getFolderList());
			}
		}
		mTreeListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item = (FileItem) parent.getAdapter().getItem(position);
		// A null row is ignored, so the click does nothing.
		if (item == null) {
			return;
		}
		// A tree click always toggles its row; in multiple choice a pane click checks or unchecks
		// the row, even for a folder, instead of opening it.
		if (parent == mTreeListView) {
			openFolder(item._path, true);
		} else if (Utils.mChoiceState == Utils.MULTIPLE_CHOICE) {
			choose(item);
		} else if (item.type == Utils.TYPE_FOLDER) {
			openFolder(item._path, false);
		} else {
			// Files, not folders, are handed to SearchResultActivity.open.
			SearchResultActivity.open(this, item);
		}
	}

	/**
	 * Checks a readable row, or unchecks a checked one.
	 */
	private void choose(FileItem item) {
		// A linear search by path; the removal is tried first, so an already checked row can
		// always be unchecked whatever its access.
		Iterator<PathItem> iterator = Utils.mPathList.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getPath().equals(item._path)) {
				iterator.remove();
				mFileAdapter.notifyDataSetChanged();
				return;
			}
		}
		// Only rows with one of the two readable access values are added; any other access leaves
		// the click without effect.
		if (item.access == Utils.ACCESS_READ_ONLY || item.access == Utils.ACCESS_READ_WRITE) {
			Utils.mPathList.add(new PathItem(item._path));
			mFileAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Kept because control runs later from the dialog, and onCompletion uses its path in the
		// details message.
		mItem = (FileItem) parent.getAdapter().getItem(position);
		if (mItem != null) {
			new CustomAlertDialog.Builder(this).setTitle(R.string.control_panel_title).setItems(R.array.dialog_control_list,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							control(which);
						}
					}).create().show();
		}
		// Returns true even for a null row, so the long press is always consumed.
		return true;
	}

	/**
	 * Copy, move and delete take every checked row in multiple choice, else the long-pressed one;
	 * copy and move then wait for paste. Send and details take the long-pressed row.
	 */
	private void control(int which) {
		// Entry 3 sends only files; on a folder it does nothing and leaves the selection
		// untouched.
		if (which == 3) {
			if (mItem.type == Utils.TYPE_FILE) {
				SearchResultActivity.send(this, mItem);
			}
			return;
		}
		// Entry 4 on a file shows its details at once, without the service.
		if (which == 4 && mItem.type == Utils.TYPE_FILE) {
			CustomAlertDialog dialog = new CustomAlertDialog.Builder(this).setPositiveButton(R.string.alert_dialog_cancel, null).create();
			SearchResultActivity.details(this, dialog, mItem);
			dialog.show();
			return;
		}
		// With two rows checked in multiple choice, a long press on a third followed by copy keeps
		// the two checked rows and leaves out the third. Folder details, single choice or an empty
		// selection use only the long-pressed row.
		if (which == 4 || Utils.mChoiceState != Utils.MULTIPLE_CHOICE || Utils.mPathList.isEmpty()) {
			Utils.mPathList.clear();
			Utils.mPathList.add(new PathItem(mItem._path));
		}
		// Every remaining entry ends multiple choice, and the notify redraws the rows without
		// their check marks.
		Utils.mChoiceState = Utils.SINGLE_CHOICE;
		mFileAdapter.notifyDataSetChanged();
		switch (which) {
		case 0:
			// Copy and move only record the operation; the paste menu entry then appears, and
			// perform takes the folder shown at paste time as the destination.
			Utils.mCCDOperation = Utils.OPERATION_COPY;
			break;
		case 1:
			Utils.mCCDOperation = Utils.OPERATION_MOVE;
			break;
		case 2:
			// Built with no name and the general ending; with exactly one path it is rebuilt with
			// that file's name in quotes and the _1 ending.
			String message = String.format(getString(R.string.alert_dialog_delete_message), "", getString(R.string.alert_dialog_delete_message_end));
			if (Utils.mPathList.size() == 1) {
				message = String.format(getString(R.string.alert_dialog_delete_message), "\" " + new File(Utils.mPathList.get(0).getPath()).getName() + " \"", getString(R.string.alert_dialog_delete_message_end_1));
			}
			new CustomAlertDialog.Builder(this).setTitle(R.string.delete).setMessage(message).setPositiveButton(R.string.alert_dialog_confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							perform(Utils.OPERATION_DELETE);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null).create().show();
			break;
		case 4:
			// Folder details are counted by the service, and the totals reach onCompletion through
			// Utils.mDetailsItem.
			perform(Utils.OPERATION_DETAILS);
			break;
		}
	}

	/**
	 * Hands the operation on Utils.mPathList to UtilsService, with the folder shown as the
	 * destination.
	 */
	private void perform(int operation) {
		Utils.mCCDOperation = operation;
		// The destination is read at call time, so a paste goes into the folder shown when it is
		// chosen.
		Utils.mDestPath = Utils.mCurPath;
		// The intent carries only the perform flag; the operation, the paths and the destination
		// travel through the Utils statics set above.
		startService(new Intent(this, UtilsService.class).putExtra("perform", true));
	}

	private void showProgressDialog() {
		if (mProgressDialog == null) {
			View view = getLayoutInflater().inflate(R.layout.alert_dialog_preform_progress, null);
			mPercentage = (TextView) view.findViewById(R.id.percentage);
			mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);
			mProgressMessage = (TextView) view.findViewById(R.id.message);
			// Not cancelable, so the back key does not close it; only the two buttons do, and
			// AlertDialog buttons dismiss the dialog after their listener runs.
			mProgressDialog = new CustomAlertDialog.Builder(this).setTitle(R.string.processing).setView(view).setCancelable(false)
					.setPositiveButton(R.string.alert_dialog_run_in_background, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							UtilsService.isRunInBackground = true;
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only sets the flag; the operation keeps running until the service's
							// worker reads it.
							UtilsService.mQuitThread = true;
						}
					}).create();
		}
		mProgressDialog.show();
		// Filled at once, because updateProgressDialog writes only while the dialog is showing.
		updateProgressDialog();
	}

	private void updateProgressDialog() {
		// Covers updates that arrive before the first show or after the dialog was dismissed or
		// sent to background.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mPercentage.setText(UtilsService.mProgressDialogPercentage + "%");
			mProgressBar.setProgress(UtilsService.mProgressDialogPercentage);
			mProgressMessage.setText(UtilsService.mProgressDialogMessage);
		}
	}

	/**
	 * The notification of an operation run in background brings this screen back with
	 * "dialogshow", and the progress shows here again while the operation runs on.
	 */
	private void showDialogIfAsked(Intent intent) {
		// Both are needed: the extra alone would reopen the dialog for an operation that has
		// already finished.
		if (intent.getBooleanExtra("dialogshow", false) && UtilsService.isRunning) {
			showProgressDialog();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the one that first
		// created the activity.
		setIntent(intent);
		showDialogIfAsked(intent);
	}

	@Override
	public void onPrepared(int operation) {
		showProgressDialog();
	}

	@Override
	public void onUpdate(int code) {
		// Two codes ask the user a question; every other code is a progress tick.
		switch (code) {
		case Utils.SHOW_SKIP_CANCEL_DIALOG:
			new CustomAlertDialog.Builder(this).setTitle(R.string.alert_dialog_skip_title).setMessage(R.string.alert_dialog_skip_message)
					.setPositiveButton(R.string.alert_dialog_skip, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// the folders that hold the destination are left out
							Iterator<PathItem> iterator = Utils.mPathList.iterator();
							while (iterator.hasNext()) {
								// The trailing slash on both sides makes only whole path parts
								// match: for destination /sdcard/ab/c, /sdcard/ab and /sdcard are
								// removed, but /sdcard/a is not.
								if ((Utils.mDestPath + "/").startsWith(iterator.next().getPath() + "/")) {
									iterator.remove();
								}
							}
							// If nothing is left, the operation is dropped; otherwise the same
							// operation runs again on the remaining paths.
							if (Utils.mPathList.isEmpty()) {
								Utils.clearListCache();
							} else {
								perform(Utils.mCCDOperation);
							}
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, mCancelListener).create().show();
			break;
		case Utils.OPERATION_REPLACE:
			new CustomAlertDialog.Builder(this).setTitle(R.string.alert_dialog_replace_title).setMessage(R.string.alert_dialog_replace_message)
					.setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Replace is started as its own operation, again with the folder shown
							// as destination.
							perform(Utils.OPERATION_REPLACE);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, mCancelListener).create().show();
			break;
		default:
			updateProgressDialog();
			break;
		}
	}

	/**
	 * The pane and the tree are brought in line with the folders as they now are.
	 */
	@Override
	public void onCompletion(int operation) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (operation == Utils.OPERATION_DETAILS) {
			// mItem is the long-pressed row, and entry 4 made it the only path, so the counts
			// belong to this path.
			String message = String.format(getString(R.string.folder_details), Utils.mDetailsItem.folder, Utils.mDetailsItem.file,
					Formatter.formatShortFileSize(this, Utils.mDetailsItem.size), mItem._path);
			new CustomAlertDialog.Builder(this).setIcon(R.drawable.folder).setTitle(R.string.alert_dialog_title).setMessage(message)
					.setPositiveButton(R.string.alert_dialog_cancel, null).create().show();
		}
		// An operation may have added or removed folders, so the tree is checked again before the
		// current folder is relisted; passing false keeps its tree row's open state.
		mTreeListAdapter.prepareChecking();
		mTreeListAdapter.startChecking();
		openFolder(Utils.mCurPath, false);
	}

	/**
	 * While UtilsService updates the media store for the files an operation changed, the action
	 * bar shows that it is busy.
	 */
	@Override
	public void onMediaScanStart() {
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onMediaScanStop() {
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onBackPressed() {
		// At the top, back leaves the activity; below it, back opens the parent folder.
		if (Utils.mCurPath.equals(Utils.mTopsidePath)) {
			super.onBackPressed();
		} else {
			openFolder(new File(Utils.mCurPath).getParent(), false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SEARCH, 0, R.string.menu_search);
		menu.add(0, MENU_STYLE, 0, R.string.menu_grid);
		menu.add(0, MENU_SELECT, 0, R.string.select);
		menu.add(0, MENU_PASTE, 0, R.string.paste);
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The title names the style that the entry switches to, not the current one.
		menu.findItem(MENU_STYLE).setTitle(Utils.mViewStyle.equals(Utils.VALUE_GRID_STYLE) ? R.string.menu_list : R.string.menu_grid);
		// Paste shows only when no operation is running, something is selected, and the pending
		// operation is copy or move; delete and details never wait for paste.
		menu.findItem(MENU_PASTE).setVisible(!UtilsService.isRunning && !Utils.mPathList.isEmpty()
				&& (Utils.mCCDOperation == Utils.OPERATION_COPY || Utils.mCCDOperation == Utils.OPERATION_MOVE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			onSearchRequested();
			return true;
		case MENU_STYLE:
			Utils.mViewStyle = Utils.mViewStyle.equals(Utils.VALUE_GRID_STYLE) ? Utils.VALUE_LIST_STYLE : Utils.VALUE_GRID_STYLE;
			// Committed so that the next onResume, which reads the style from settings, keeps it.
			Utils.mSharedPreferences.edit().putString(Utils.SHARED_KEY_VIEW_STYLE, Utils.mViewStyle).commit();
			// The rows are carried over to the new adapter, so switching style needs no rescan of
			// the folder.
			List<FileItem> list = mFileAdapter.getList();
			initFileAdapter();
			mFileAdapter.setList(list);
			mFileAdapter.notifyDataSetChanged();
			return true;
		case MENU_SELECT:
			// Decided before clearing, so the entry toggles: it leaves multiple choice when it is
			// on and enters it otherwise.
			boolean multiple = Utils.mChoiceState != Utils.MULTIPLE_CHOICE;
			Utils.clearListCache();
			if (multiple) {
				Utils.mChoiceState = Utils.MULTIPLE_CHOICE;
			}
			mFileAdapter.notifyDataSetChanged();
			return true;
		case MENU_PASTE:
			perform(Utils.mCCDOperation);
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, Settings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes SORT_VALUES, which follows the same order as the spinner entries.
		Utils.mSharedPreferences.edit().putString(Utils.SHARED_KEY_SORT, SORT_VALUES[position]).commit();
		mFileAdapter.sortList();
		mFileAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void touching(boolean touching) {
	}

	/**
	 * The tree's width follows the finger, so the pane's left edge moves with it.
	 */
	@Override
	public void drag(MotionEvent ev) {
		// The width is clamped to between 0 and the screen width less DragMaxWidth: on a 1080 px
		// screen a touch at x 1070 gives 1026.
		mTreeListView.getLayoutParams().width = Math.max(0, Math.min((int) ev.getRawX(), Utils.ScreenWidth - Utils.DragMaxWidth));
		mTreeListView.requestLayout();
	}

	/**
	 * Each value of the action config is kept as a setting, such as recommend_uri for the
	 * settings' gifts.
	 */
	@Override
	public void callbackActions(HashMap<String, HashMap<String, String>> actions) {
		SharedPreferences.Editor editor = Utils.mSharedPreferences.edit();
		// The outer keys are dropped and every inner key goes into one settings namespace, so a
		// key found under two children keeps whichever value the HashMap iteration reaches last.
		for (HashMap<String, String> action : actions.values()) {
			for (Map.Entry<String, String> entry : action.entrySet()) {
				editor.putString(entry.getKey(), entry.getValue());
			}
		}
		// One commit writes all the values together.
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.removePreparedListener(this);
		Utils.removeUpdateListener(this);
		Utils.removeCompletionListener(this);
		Utils.removeMediaScanListener(this);
		// Shutdown and cache clearing only when the user leaves; a destroy for a configuration
		// change keeps Utils running.
		if (isFinishing()) {
			Utils.shutdown();
			if (Utils.isClearCacheOnExit) {
				Utils.clearSystemCache(this);
				Utils.clearSearchHistory(this);
			}
		}
	}
}
