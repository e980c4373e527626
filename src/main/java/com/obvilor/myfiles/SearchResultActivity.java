/*
 * Runs a file-name search from a search intent and shows the matches in a list or grid, with open,
 * send, details and delete actions for each file. initIntent builds a SearchFilter and posts
 * PERFORM_SEARCH to mHandler. The handler shows a blocking progress dialog and starts a worker
 * thread that fills mSearchList, either by walking the file tree in Java or through the native
 * scanner, then posts COMPLETE_SEARCH to hand the list to the adapter. The flags mWindowPrepared
 * and mWaitCheck coordinate with the scanner callbacks, so a scanner finishing mid-search queues
 * one more search for when the current one completes. A long press stores the row in mPosition,
 * which the dialog actions read later.
 */
package com.obvilor.myfiles;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvilor.myfiles.adapter.ListAdapter;
import com.obvilor.myfiles.adapter.SearchGridAdapter;
import com.obvilor.myfiles.adapter.SearchListAdapter;
import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.common.SearchFilter;
import com.obvilor.myfiles.custom.CustomAlertDialog;
import com.obvilor.myfiles.service.UtilsService;
import com.obvilor.myfiles.utils.FileItemSorter;
import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself with Utils for scanner and progress callbacks in onCreate and removes them in
 * onDestroy; only the scanner started and finished callbacks do any work.
 */
public class SearchResultActivity extends Activity implements 
Utils.OnPreparedListener, Utils.OnUpdateListener, Utils.OnCompletionListener, Utils.OnReportListener, 
Utils.OnScannerStartedListener, Utils.OnScannerFinishedListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Ids for the managed dialogs; onCreateDialog builds each one once and showDialog reuses it
	 * afterwards, so callers refresh the contents after showing.
	 */
	private static final int DIALOG_CONTROL_SEARCH_LIST = 1;
	private static final int DIALOG_SINGLE_DELETE = 2;
	private static final int DIALOG_DETAILS = 3;
	private static final int DIALOG_CONTROL_DELETE_LIST = 4;
	
	/**
	 * Built lazily by showLoadingDialog and nulled on dismiss, so each search gets a fresh
	 * progress view.
	 */
	private Dialog mLoadingDialog;
	private Dialog mControlDialog;
	private Dialog mControlDeleteDialog;
	private Dialog mSingleDialog;
	private Dialog mDetailsDialog;
	/**
	 * Progress count inside the loading dialog; it is null whenever that dialog is not alive,
	 * which turns UPDATE_SEARCH into a no-op.
	 */
	private TextView mCountTextView;
	private TextView mDeleteMsg;
	private LayoutInflater mInFactory;
	private TextView mRightTitle;
	
	/**
	 * Handler message codes; they share values with the dialog ids but are a separate set.
	 * UPDATE_SEARCH is public so code outside this class can post it, and the handler is handed to
	 * the native scanner in preparedSearch.
	 */
	private static final int PERFORM_SEARCH = 1;
	private static final int COMPLETE_SEARCH = 2;
	public static final int UPDATE_SEARCH = 3;
	private SearchFilter mFilter;
	
	private ListView mSearchListView;
	private GridView mSearchGridView;
	private ListAdapter mSearchListAdapter;
	/**
	 * Replaced by a new list on the worker thread for each search, and only given to the adapter
	 * on the UI thread when COMPLETE_SEARCH is handled.
	 */
	private List<FileItem> mSearchList;
	private String mSearchWord;
	/**
	 * Adapter position of the last long-pressed row, -1 until the first long press; send, details
	 * and delete act on whatever row sits there when they run.
	 */
	private int mPosition = -1;
	
	/**
	 * True when the scanner finished while a search was running, so COMPLETE_SEARCH starts one
	 * more search instead of closing the progress dialog.
	 */
	private boolean mWaitCheck = false;
	/**
	 * True only while no search is running; PERFORM_SEARCH clears it and COMPLETE_SEARCH sets it
	 * unless a rerun is queued. onScannerFinished reads it to choose between searching now and
	 * queuing.
	 */
	private boolean mWindowPrepared = false;
	private SharedPreferences mSharedPreferences;
	
	private void performSearch() {
		// The tree walk or native scan can be slow, so it runs off the UI thread; the null check
		// means a search ending after onDestroy posts nothing.
		new Thread(new Runnable(){
			@Override
			public void run() {	
				checkSearchListByFilter();
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(COMPLETE_SEARCH));
				}
			}
		}).start();
	}
	
	private void onUpdateDisplay() {
		if ((mRightTitle != null) && (mSearchListAdapter != null)) {
			// Shows the adapter's count followed by a localized suffix, e.g. 12 matches give "12"
			// plus R.string.search_result_number_of_file.
			mRightTitle.setText(mSearchListAdapter.getCount() + this.getResources().getString(R.string.search_result_number_of_file));
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.search_result_view);
        
        mSharedPreferences = this.getSharedPreferences("myfiles_settings", MODE_PRIVATE);
        mInFactory = LayoutInflater.from(this);
		mRightTitle = (TextView) this.findViewById(R.id.search_result_title);
		// The order matters: initSearchAdapter binds to the views found here, and initIntent needs
		// the adapter, since checkSearchListByFilter does nothing while it is null.
		initListGridView();
        initSearchAdapter();
		registerListener();
		initIntent(this.getIntent());
    }
	
	private void initListGridView(){
		mSearchGridView = (GridView) findViewById(R.id.search_gridview);
		mSearchListView = (ListView) findViewById(R.id.search_listview);
		// Utils.mViewStyle picks one of the two views; the other stays hidden with no listeners,
		// and every later lookup repeats the same check.
		if(Utils.mViewStyle.equals("grid")){
			mSearchListView.setVisibility(View.GONE);
			mSearchGridView.setVisibility(View.VISIBLE);
			mSearchGridView.setOnItemClickListener(this);
			mSearchGridView.setOnItemLongClickListener(this);
			mSearchGridView.setOnScrollListener(osl);
		}else{
			mSearchGridView.setVisibility(View.GONE);
			mSearchListView.setVisibility(View.VISIBLE);
			mSearchListView.setOnItemClickListener(this);
			mSearchListView.setOnItemLongClickListener(this);
			mSearchListView.setOnScrollListener(osl);
		}
	}
	
	private void initSearchAdapter(){
		// Keeps any rows from an existing adapter when it is rebuilt; on the first call from
		// onCreate there is no adapter, so the new one starts with a null list.
		List<FileItem> list = null;
		if(mSearchListAdapter != null){
			list = mSearchListAdapter.getList();
		}
		if(Utils.mViewStyle.equals("grid")){
			mSearchListAdapter = new SearchGridAdapter(this,mSearchGridView);
			mSearchListAdapter.setList(list);
			mSearchGridView.setAdapter(mSearchListAdapter);
		}else{
			mSearchListAdapter = new SearchListAdapter(this,mSearchListView);
			mSearchListAdapter.setList(list);
			mSearchListView.setAdapter(mSearchListAdapter);
		}
	}
	
	private void loadBitmapThumbnail(FileItem item) {
		Bitmap bitmap = null;
		// A thumbnail is fetched only for APK files, or image and video MIME types, whose display
		// is enabled by the flags read in onStart; other files go straight to the icon fallback.
		if (((Utils.isShowApkThumbs && item.extension.equals("apk")) || (item.mimetype != null && ((Utils.isShowImageThumbs && item.mimetype.startsWith("image")) || (Utils.isShowVideoThumbs && item.mimetype.startsWith("video")))))) {
			// An _id of -1 is looked up by path before the thumbnail request.
			if (item._id == -1) {
				item._id = Utils.getIdByPath(item._path);
			}
			// A returned bitmap is used at once below; the callback covers a bitmap delivered
			// later, finding the row's ImageView by tag in whichever view is active, so a row no
			// longer on screen is skipped.
			bitmap =  Utils.getBitmapThumbnail(this, item, new BitmapCallback() {
				@Override
				public void bitmapLoaded(String tag, Bitmap bitmap) {
					ImageView imageView = null;
					if(Utils.mViewStyle.equals("grid")){
						if(mSearchGridView != null){
							imageView = (ImageView) mSearchGridView.findViewWithTag(tag);
							if (imageView != null && bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}else{
						if(mSearchListView != null){
							imageView = (ImageView) mSearchListView.findViewWithTag(tag);
							if (imageView != null && bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				}
			});
		}
		
		ImageView imv = null;
		if(Utils.mViewStyle.equals("grid")){
			if(mSearchGridView != null){
				// Row image views are found by the item path as tag, so only a row currently shown
				// can match.
				imv = (ImageView) mSearchGridView.findViewWithTag(item._path);
			}
		}else{
			if(mSearchListView != null){
				imv = (ImageView) mSearchListView.findViewWithTag(item._path);
			}
		}

		if (imv != null) {
			if (bitmap != null){
			    imv.setImageBitmap(bitmap);
			} else {
			    // Without a bitmap the icon falls back in order: a resource id for the MIME type,
			    // then a drawable for it, then the generic thumb; -1 from getResourcesFromMimeType
			    // means no resource.
			    int resource = Utils.getResourcesFromMimeType(item.mimetype);
			    if (resource != -1) {
			    	imv.setImageResource(resource);
			    } else {
			    	Drawable drawable = Utils.getDrawableFromMimeType(this, item.mimetype);
			    	if (drawable != null) {
			    		imv.setImageDrawable(drawable);
				    } else {
				    	imv.setImageResource(R.drawable.ic_vnote_thumb);
				    }
			    }
			}
		}
	}

	private AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(view == null){
				return;
			}
			
			// The state is stored in Utils for other code to read; thumbnails are not loaded
			// during a fling and wait for the next state change.
			Utils.mSearchListScrollState = scrollState;
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING && mSearchListAdapter != null) {
				int firstVisibleItem = view.getFirstVisiblePosition();
		        int lastVisibleItem = view.getLastVisiblePosition();
		        
		        // Each visible index is checked against the adapter count before getItem, so
		        // positions past a shorter list load nothing.
		        int length = mSearchListAdapter.getCount();
		        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
		        	if (i < length) {
		        		FileItem item = (FileItem) mSearchListAdapter.getItem(i);
		        		if (item != null && item.type == Utils.TYPE_FILE) {
		        			loadBitmapThumbnail(item);
		        		}
		        	}
		        }
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {}
	};
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Stored before the menu shows, because the menu actions read the row from mPosition, not
		// from this call.
		mPosition = position;
		if (mSearchListAdapter != null) {
			FileItem item = (FileItem) mSearchListAdapter.getItem(position);
			if (item != null) {
				// Only file rows get a menu. Read-only offers send and details, read-write adds
				// delete, and any other access only shows a toast.
				if (item.type == Utils.TYPE_FILE) {
					switch(item.access) {
					case Utils.ACCESS_READ_ONLY:
						showDialog(DIALOG_CONTROL_SEARCH_LIST);
						break;
					case Utils.ACCESS_READ_WRITE:
						showDialog(DIALOG_CONTROL_DELETE_LIST);
						break;
					default:
					    Toast.makeText(this, R.string.access_can_not_read, Toast.LENGTH_SHORT).show();
						break;
					}
				} else {
					Toast.makeText(this, R.string.access_can_not_read, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Returning true consumes the press, so onItemClick does not also open the file.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mSearchListAdapter != null) {
			FileItem item = (FileItem) mSearchListAdapter.getItem(position);
			if(item != null){
				open(this, item);
			}
		}
	}

	/**
	 * Opens a readable file in the app for its MIME type, through FileProvider on Android 7 and
	 * up. MyFiles opens its files here too.
	 */
	static void open(Activity activity, FileItem item) {
		try {
			// Only read-only and read-write items are opened; the MIME type comes from the
			// extension, and a null or empty type gives a cannot-open toast instead of an untyped
			// intent.
			switch(item.access) {
			case Utils.ACCESS_READ_ONLY:
			case Utils.ACCESS_READ_WRITE:
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension);
				if(type != null && type.length() > 0){
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// From API 24 a file URI passed to another app throws FileUriExposedException,
					// so a content URI from the FileProvider authority is sent with a read grant
					// instead.
					if (android.os.Build.VERSION.SDK_INT >= 24) {
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Uri shareUri = FileProvider.getUriForFile(activity, "com.obvilor.myfiles.fileprovider", new File(item._path));
						intent.setDataAndType(shareUri, type);
					} else {
						intent.setDataAndType(Uri.fromFile(new File(item._path)), type);
					}
					activity.startActivity(intent);
				} else {
					Toast.makeText(activity, R.string.access_can_not_open, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				Toast.makeText(activity, R.string.access_can_not_read, Toast.LENGTH_SHORT).show();
				break;
			}
		} catch (ActivityNotFoundException e) {
			// Thrown by startActivity when no installed app handles the type.
			Toast.makeText(activity, R.string.access_can_not_open, Toast.LENGTH_SHORT).show();
		}
	}

	private void send() {
		if (mSearchListAdapter != null) {
			FileItem item = (FileItem) mSearchListAdapter.getItem(mPosition);
			if (item != null) {
				send(this, item);
			}
		}
	}

	static void send(Activity activity, FileItem item) {
		String type;
		// APK files get a fixed type instead of the MimeTypeMap lookup; any other extension may
		// yield null, and the intent is still sent.
		if ("apk".equals(item.extension)) {
			type = "video/mp4";
		} else {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension);
		}
		
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		// Same URI choice as open: a FileProvider content URI with a read grant from API 24, a
		// file URI before; the URI goes both in the data and in EXTRA_STREAM.
		if (android.os.Build.VERSION.SDK_INT >= 24) {
		    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    Uri shareUri = FileProvider.getUriForFile(activity, "com.obvilor.myfiles.fileprovider", new File(item._path));
            intent.setDataAndType(shareUri, type);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, shareUri);
            intent.setType(type);
		} else {
		    Uri uri = Uri.fromFile(new File(item._path));
            intent.setDataAndType(uri, type);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            intent.setType(type);
		}
		
		// Any exception from startActivity, not only a missing handler, ends in a toast.
		try{
			activity.startActivity(intent);
		}catch(Exception e){
			Toast.makeText(activity, R.string.send, Toast.LENGTH_SHORT).show();
		}
	}

	private void showSingleDeleteDialog() {
		// showDialog builds the dialog only on first use, so its message can name an older row; it
		// is rebuilt here for mPosition once the dialog is showing.
		showDialog(DIALOG_SINGLE_DELETE);
		if(mSingleDialog != null && mSingleDialog.isShowing()){
			if(mDeleteMsg != null){
				// Starts from the generic wording with an empty name and switches to the quoted
				// display name when the row still exists.
				String message = String.format(getString(R.string.alert_dialog_delete_message), "", getString(R.string.alert_dialog_delete_message_end));
				if (mSearchListAdapter != null) {
					FileItem item = (FileItem) mSearchListAdapter.getItem(mPosition);
					if (item != null) {
						message = String.format(getString(R.string.alert_dialog_delete_message), "\" " + item._display_name + " \"", getString(R.string.alert_dialog_delete_message_end_1));
					}
				}
				mDeleteMsg.setText(message);
			}
		}
	}

	private void details() {
		// Same reuse as the delete dialog: the cached details dialog is refilled through the
		// static details each time.
		showDialog(DIALOG_DETAILS);
		if(mSearchListAdapter != null && mDetailsDialog != null) {
			FileItem item = (FileItem) mSearchListAdapter.getItem(mPosition);
			if(item != null){
				details(this, (CustomAlertDialog)mDetailsDialog, item);
			}
		}
	}

	/**
	 * Fills the dialog with the file's name, icon, type, size, date, access and path. MyFiles
	 * shows a file's details here too.
	 */
	static void details(Activity activity, CustomAlertDialog alertDialog, FileItem item) {
		alertDialog.setTitle(item._display_name);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(item.lastModified);
		// Formatted in the device's default time zone with the pattern year-month-day
		// hours:minutes:seconds.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = formatter.format(cal.getTime());
		String permission = Utils.getAccessName(activity, item.access);
		// Icon order: a thumbnail drawable for the file, then the MIME resource, then the MIME
		// drawable, then the generic thumb.
		Drawable drawable = Utils.getDrawableThumbnail(activity, item);
		if (drawable != null) {
			alertDialog.setIcon(drawable);
		} else {
			int resource = Utils.getResourcesFromMimeType(item.mimetype);
			if (resource != -1) {
			    alertDialog.setIcon(resource);
			} else {
				Drawable dr = Utils.getDrawableFromMimeType(activity, item.mimetype);
				if (dr != null) {
				    alertDialog.setIcon(dr);
			    } else {
			    	alertDialog.setIcon(R.drawable.ic_vnote_thumb);
			    }
			}
		}
		
		// file_details takes five arguments in this order: extension, short size text, time,
		// access name and full path.
		String message = String.format(activity.getString(R.string.file_details), item.extension, Formatter.formatShortFileSize(activity, item.size), time, permission, item._path);
		alertDialog.setMessage(message);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Item indexes follow R.array.dialog_control_search_list: 0 sends and 1 shows details.
		case DIALOG_CONTROL_SEARCH_LIST:
			mControlDialog = new CustomAlertDialog.Builder(this).setTitle(
				R.string.control_panel_title).setItems(R.array.dialog_control_search_list,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							send();
							break;
						case 1:
							details();
							break;
						}
					}
				}).create();
			return mControlDialog;
		case DIALOG_SINGLE_DELETE:
			// This text is only used the first time; showSingleDeleteDialog rewrites it on later
			// shows.
			String message = String.format(getString(R.string.alert_dialog_delete_message), "", getString(R.string.alert_dialog_delete_message_end));
			if (mSearchListAdapter != null) {
				FileItem item = (FileItem) mSearchListAdapter.getItem(mPosition);
				if (item != null) {
					message = String.format(getString(R.string.alert_dialog_delete_message), "\" " + item._display_name + " \"", getString(R.string.alert_dialog_delete_message_end_1));
				}
			}

			View view = mInFactory.inflate(R.layout.alert_dialog_message_view, null);
			// mDeleteMsg keeps the inflated message view so later calls can change the text
			// without rebuilding the dialog.
			mDeleteMsg = (TextView) view.findViewById(R.id.message);
			
			mDeleteMsg.setText(message);

			mSingleDialog = new CustomAlertDialog.Builder(this).setTitle(
					R.string.delete).setView(view).setPositiveButton(R.string.alert_dialog_confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// mPosition is read again when the button is pressed, and only a
							// regular file is deleted; if delete fails nothing in the list
							// changes.
							FileItem item = (FileItem) mSearchListAdapter.getItem(mPosition);
							if (item != null) {
								File file = new File(item._path);
								if (file.isFile() && file.delete()) {
									// On success the row, its cached thumbnail and the title count
									// are all updated, e.g. 12 results become 11.
									mSearchListAdapter.remove(item._path);
									Utils.mAsyncLoader.deleteThumbnail(item._path);
									mSearchListAdapter.notifyDataSetChanged();
									SearchResultActivity.this
											.onUpdateDisplay();
								}
							}
						}
					}).setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setOnKeyListener( new DialogInterface.OnKeyListener() {
				// Returning false for every key, back included, leaves key handling to the
				// dialog's default.
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
					    return false;
					}
					return false;
				}
			}).create();
			return mSingleDialog;
		case DIALOG_DETAILS:
			// Fallback text when no row is found; with a row, the five file_details fields are
			// filled in, the path coming from getPath.
			String details = getResources().getString(R.string.alert_dialog_title);
			if (mSearchListAdapter != null) {
				FileItem item = (FileItem) mSearchListAdapter.getItem(mPosition);
				if(item != null){
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(item.lastModified);
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String time = formatter.format(cal.getTime());
					String permission = Utils.getAccessName(this, item.access);
					details = String.format(getString(R.string.file_details), item.extension, Formatter.formatShortFileSize(this, item.size), time, permission, this.getPath(mPosition));
				}
			}
			// Built with the app icon and a fixed title; details() replaces the title, icon and
			// message for the selected file afterwards.
			mDetailsDialog = new CustomAlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(
					R.string.alert_dialog_title).setMessage(details).setPositiveButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			return mDetailsDialog;
		case DIALOG_CONTROL_DELETE_LIST:
			// Item indexes follow R.array.dialog_control_delete_list: 0 sends, 1 asks to delete, 2
			// shows details.
			mControlDeleteDialog = new CustomAlertDialog.Builder(this).setTitle(
				R.string.control_panel_title).setItems(R.array.dialog_control_delete_list,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							send();
							break;
						case 1:
							showSingleDeleteDialog();
							break;
						case 2:
							details();
							break;
						}
					}
				}).create();
			return mControlDeleteDialog;
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Returns an empty string when there is no adapter or no item at the position.
	 */
	private String getPath(int position) {
		if (mSearchListAdapter != null) {
			FileItem item = (FileItem) mSearchListAdapter.getItem(position);
			if(item != null){
				return item._path;
			}
		}

		return "";
	}

	/**
	 * dismissDialog is only called for dialogs that exist and are showing; the managed instances
	 * stay cached for the next showDialog.
	 */
	private void dismissAllDialog() {
		if (mControlDialog != null && mControlDialog.isShowing()) {
			dismissDialog(DIALOG_CONTROL_SEARCH_LIST);
		}
		if (mControlDeleteDialog != null && mControlDeleteDialog.isShowing()) {
			dismissDialog(DIALOG_CONTROL_DELETE_LIST);
		}
		if (mSingleDialog != null && mSingleDialog.isShowing()) {
			dismissDialog(DIALOG_SINGLE_DELETE);
		}
		if (mDetailsDialog != null && mDetailsDialog.isShowing()) {
			dismissDialog(DIALOG_DETAILS);
		}
	}

	private void showLoadingDialog() {
		if (mLoadingDialog == null) {
			View view = mInFactory.inflate(R.layout.alert_dialog_loading_progress, null);
			mCountTextView = (TextView) view.findViewById(R.id.count_scan);
			// Not cancelable, and its key listener consumes every key, back included, so the
			// dialog stays until the search completes.
			mLoadingDialog = new CustomAlertDialog.Builder(this).setView(view).setCancelable(false).setOnKeyListener(
					new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
							    return true;
							}
							return true;
						}
					}).create();
		}
		// An already visible dialog is left alone, so repeated scanner callbacks don't stack
		// dialogs; any open menu or details dialog is closed first, since its row may vanish with
		// the new results.
		if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
			dismissAllDialog();
			mLoadingDialog.show();
			if (mCountTextView != null) {
			    mCountTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void dismissLoadingDialog() {
		// Nulling the dialog makes the next showLoadingDialog inflate a new view, and nulling
		// mCountTextView makes UPDATE_SEARCH stop writing.
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
		if (mCountTextView != null) {
			mCountTextView = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Teardown empties the adapter, undoes registerListener, closes the progress dialog, then
		// drops queued messages and nulls the handler, which the worker thread checks before
		// posting COMPLETE_SEARCH.
		if (mSearchListAdapter != null) {
			mSearchListAdapter.clear();
			mSearchListAdapter = null;
		}
		unregisterListener();
		dismissLoadingDialog();
		
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}
	
	private void preparedCheckSearchList() {
		// Runs before each new search so the old count and rows don't show while it runs.
		if (mRightTitle != null) {
			mRightTitle.setText("");
		}
		clearSearchList();
	}
	
	private void sortList(List<FileItem> list) {
		if (list != null && !list.isEmpty()) {
			// Sorts in place with the "type" key; a null or empty list is left as is.
			Collections.sort(list, new FileItemSorter("type"));
		}
	}
	
    private void checkSearchListByFilter() {
    	// Searches only when the top path is "/" or external storage is mounted, and a filter and
    	// adapter exist; otherwise mSearchList keeps its old value.
    	if ((Utils.mTopsidePath.equals("/") || Utils.isExternalStorageMounted()) && mFilter != null && mSearchListAdapter != null) {
    		mSearchList = new ArrayList<FileItem>();
    		// While UtilsService.isRunning the tree is walked in Java from Utils.mTopsidePath;
    		// otherwise the native scanner fills the list, given the handler, the list and the
    		// keyword.
    		if (UtilsService.isRunning) {
    			File dir = new File(Utils.mTopsidePath);
    			searchFileByFilter(mSearchList, dir, mFilter);
    		} else {
    			Utils.mUtilsScanner.preparedSearch(mHandler, mSearchList, mFilter.getKeyWord());
    			// From "/" the native search covers the two app folders and the sd card path;
    			// under any other top path it covers only Utils.mCurPath.
    			if (Utils.mTopsidePath.equals("/")) {
    				Utils.mUtilsScanner.searchInNative("/data/app");
    				Utils.mUtilsScanner.searchInNative("/system/app");
    				Utils.mUtilsScanner.searchInNative(Utils.LONG_SDCARD_PATH);
    			} else {
    				Utils.mUtilsScanner.searchInNative(Utils.mCurPath);
    			}
    			Utils.mUtilsScanner.cleanSearchInfo();
    		}
    		sortList(mSearchList);
    	}
    }
    
	private boolean pathFilter(File file) {
		String path = file.getPath();
		if (path != null) {
			// Accepts a path inside one of the three roots, or an ancestor of one so the walk from
			// "/" can reach them; for example "/" and "/data" pass because "/data/app" starts with
			// them.
			return path.startsWith(Utils.LONG_SDCARD_PATH)
					|| path.startsWith("/data/app")
					|| path.startsWith("/system/app")
					|| "/data/app".startsWith(path)
					|| "/system/app".startsWith(path)
					|| Utils.LONG_SDCARD_PATH.startsWith(path);
		}
		return false;
	}

    private void searchFileByFilter(List<FileItem> list, File dir, SearchFilter filter) {
		// A directory is entered only if it passes the same storage check, pathFilter and
		// Utils.isBlackBox, and is readable; a plain file passed in fails isDirectory and returns
		// at once.
		if ((Utils.mTopsidePath.equals("/") || Utils.isExternalStorageMounted()) && list != null && dir.isDirectory() && pathFilter(dir) && Utils.isBlackBox(dir.getPath()) && dir.canRead()) {
			File[] dirs = dir.listFiles();
			// Recurses into every child whose name does not start with a dot; files fail the
			// isDirectory check on entry, so only folders go deeper.
			for (File file : dirs) {
				if (!file.getName().startsWith(".") && !file.getName().startsWith("..")) {
					searchFileByFilter(list, file, filter);
				}
			}

			// Then collects this folder's own matches through the SearchFilter, skipping folders,
			// dot files and paths for which Utils.isBlackBox is false; nested matches are added
			// before the parent's, and sortList fixes the order.
			File[] files = dir.listFiles(filter);
			for (File file : files) {
				if (!file.isDirectory() && !file.getName().startsWith(".") && !file.getName().startsWith("..") && Utils.isBlackBox(file.getPath())) {
					list.add(Utils.mUtilsScanner.getItemForFile(file));
				}
			}
		}
	}
	
    private void completedCheckSearchList() {
    	changeSearchList();
    }
    
    private void clearSearchList() {
		if (mSearchListAdapter != null) {
			// Empties the adapter, then rebinds it to mSearchList.
			mSearchListAdapter.clear();
			changeSearchList();
		}
	}
    
	private void changeSearchList() {
		if (mSearchListAdapter != null) {
			// A freshly bound list starts in the idle scroll state, so a fling state from the old
			// list does not carry over.
			Utils.mSearchListScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
			mSearchListAdapter.setList(mSearchList);
			mSearchListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Created on the main thread with the activity, so every case runs on the UI thread; the
	 * worker thread only posts to it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PERFORM_SEARCH:
				// Clearing the flag marks a search as running, so a scanner finish meanwhile
				// queues a rerun instead of starting a second search.
				mWindowPrepared = false;
				showLoadingDialog();
				performSearch();
				break;
			case COMPLETE_SEARCH:
				// Results are shown even when a rerun is queued; the progress dialog and the title
				// count are only finished when no scan is running and no rerun waits.
				completedCheckSearchList();
				
				if (!Utils.isScanning && !mWaitCheck) {
					dismissLoadingDialog();
				}
				
				// Stays false while a rerun is pending, since PERFORM_SEARCH is about to start
				// another search.
				mWindowPrepared = !mWaitCheck;
				if (!Utils.isScanning && !mWaitCheck) {
					SearchResultActivity.this.onUpdateDisplay();
				}
				
				// The queued rerun clears the view and starts at once through PERFORM_SEARCH, with
				// no delay.
				if (mWaitCheck) {
					mWaitCheck = false;
					preparedCheckSearchList();
					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(PERFORM_SEARCH));
					}
				}
				break;
			case UPDATE_SEARCH:
				if (mCountTextView != null) {
					// Shows the running match count in parentheses, e.g. "(7)" with seven items in
					// mSearchList.
					mCountTextView.setText("(" + mSearchList.size() + ")");
				}
				break;
			}
		}
	};
	
	private void registerListener() {
		// Each registration here has a matching removal in unregisterListener, called from
		// onDestroy.
		Utils.setOnPreparedListener(this);
		Utils.setOnCompletionListener(this);
		Utils.setOnUpdateListener(this);
		Utils.setOnReportListener(this);
		Utils.setOnScannerStartedListener(this);
		Utils.setOnScannerFinishedListener(this);
	}
	
	private void unregisterListener() {
		Utils.removePreparedListener(this);
		Utils.removeCompletionListener(this);
		Utils.removeUpdateListener(this);
		Utils.removeReportListener(this);
		Utils.removeScannerStartedListener(this);
		Utils.removeScannerFinishedListener(this);
	}
	
	private void initIntent(Intent intent) {
		if (intent == null) {
			finish();
			return;
		}

		// Reset the search state for the new intent
		mWaitCheck = false;
		mWindowPrepared = false;

		final String action = intent.getAction();
		if ((action != null) && (Intent.ACTION_SEARCH.equals(action))) {
			// The query is saved to recent suggestions before the empty check; an empty or missing
			// query then returns without touching the current results.
			mSearchWord = intent.getStringExtra(SearchManager.QUERY);
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					"com.obvilor.myfiles.provider.SuggestionProvider", 1);
			suggestions.saveRecentQuery(mSearchWord, null);

			if (mSearchWord == null || mSearchWord.length() == 0) {
				return;
			}

			mFilter = new SearchFilter(mSearchWord);
			if (Utils.isScanning) {
				// No search is in flight, so the scanner finishing starts this one.
				mWindowPrepared = true;
				onScannerStarted();
			} else {
				// Otherwise the view is cleared and the search starts 250 ms later through the
				// handler, on the UI thread after the current callback returns.
				preparedCheckSearchList();
				if (mHandler != null) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(PERFORM_SEARCH), 250L);
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		// Marks this activity as current and clears the shared Utils.mDrawables cache each time it
		// starts.
		App.mCurActivity = this;
		Utils.mDrawables.clear();
		// The stored value is matched by substring, e.g. "apk|video" enables APK and video
		// thumbnails and disables image ones; the default enables all three.
		String showedList = mSharedPreferences.getString("myfiles_show_thumb_list", "apk|image|video");
		Utils.isShowApkThumbs = showedList.contains("apk");
		Utils.isShowImageThumbs = showedList.contains("image");
		Utils.isShowVideoThumbs = showedList.contains("video");
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		App.mCurActivity = this;
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new search intent delivered to a running instance goes through the same setup as in
		// onCreate, reusing the adapter and views.
		initIntent(intent);
	}

	@Override
	public void onScannerStarted() {
		// Only shows the progress dialog; the search itself waits for onScannerFinished.
		showLoadingDialog();
	}

	@Override
	public void onScannerFinished() {
		showLoadingDialog();
		
		// If a search is running, it is marked for a rerun when it completes; if none is, the
		// results are cleared and a search starts at once so the finished scan is reflected.
		mWaitCheck = !mWindowPrepared;
		if (mWindowPrepared) {
			preparedCheckSearchList();
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(PERFORM_SEARCH));
			}
		}
	}

	@Override
	public void onPrepared(int state) {
	}

	@Override
	public void onUpdate(int state) {
	}

	@Override
	public void onCompletion(int state) {
	}

	@Override
	public void onReport(int state, int code, Object obj) {
	}
}
