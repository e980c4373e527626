/*
 * Holds the app's shared static state and its helpers: preference keys and defaults, codes for
 * operations, types and messages, current paths and view settings, and the lists of selected,
 * moved and destination paths that file operations share. Other code subscribes to scanner,
 * progress, completion and report events through listener lists, and the callback methods walk
 * those lists in order. The helpers find extra storage volumes by reflection, delete cache
 * folders, look up MediaStore ids and icons for thumbnails, read disk space and access bits, take
 * extensions, compute a CRC-64 of a string and open store pages while logging analytics events.
 * clearListCache and shutdown leave state alone while UtilsService.isRunning is set.
 */
package com.obvilor.myfiles.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;

import com.obvilor.myfiles.R;
import com.obvilor.myfiles.analytics.EasyTracker;
import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.DetailsItem;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.common.MoveItem;
import com.obvilor.myfiles.common.PathItem;
import com.obvilor.myfiles.service.UtilsService;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utils {
	/** String used for Log. */
	public final static String TAG = "Utils";
	/**
	 * Appended to the ad and app-open keys below, so changing it makes values stored under the old
	 * keys unreachable; for example SHARED_KEY_ADUNIT_ID reads "adunit_id_3".
	 */
	public final static String SHARED_VERSION = "_3";
	public final static String SHARED_NAME = "myfiles_settings";
	public final static String SHARED_KEY_FIRST_OPEN = "first_open";
	public final static String SHARED_KEY_MYFILES_RATE = "myfiles_rate";
	public final static String SHARED_KEY_ROOT_NODE = "myfiles_root_node";
	public final static String SHARED_KEY_SORT = "myfiles_sort";
	public final static String SHARED_KEY_SORT_STYLE = "myfiles_sort_style";
	public final static String SHARED_KEY_ASC_DES_SORT = "myfiles_asc_des_sort";
	public final static String SHARED_KEY_VIEW_STYLE = "myfiles_view_style";
	public final static String SHARED_KEY_CLEAR_CACHE_ON_EXIT = "myfiles_clear_cache";
	public final static String SHARED_KEY_SEARCH_MODE = "myfiles_search_mode";
	public final static String SHARED_KEY_DEBUG_MODE = "myfiles_debug_mode";
	public final static String SHARED_KEY_RUN_SPEED = "myfiles_run_speed";
	public final static String SHARED_KEY_SHOW_FOLDER_LIST = "myfiles_show_folder_list";
	public final static String SHARED_KEY_SHOW_HIDDEN_FILES = "myfiles_show_hidden_files";
	public final static String SHARED_KEY_SHOW_THUMBNAIL_LIST = "myfiles_show_thumb_list";
	public final static String SHARED_KEY_RECOMMEND_OPENED = "recommend_opened";
	public final static String SHARED_KEY_RECOMMEND_STATE = "recommend_state";
	public final static String SHARED_KEY_RECOMMEND_URI = "recommend_uri";

	public final static String SHARED_KEY_ADUNIT_ID = "adunit_id" + Utils.SHARED_VERSION;
	public final static String SHARED_KEY_APP_OPEN_TIME = "app_open_time" + Utils.SHARED_VERSION;
	public final static String SHARED_KEY_APP_OPEN_COUNT = "app_open_count" + Utils.SHARED_VERSION;
	public final static String SHARED_KEY_APP_OPEN_INTE = "app_open_inte" + Utils.SHARED_VERSION;
	public final static String SHARED_KEY_TIME_OUT_01 = "timeout_01" + Utils.SHARED_VERSION;
	public final static String SHARED_KEY_TIME_OUT_02 = "timeout_02" + Utils.SHARED_VERSION;
	public final static String SHARED_KEY_SHOW_AD_BUTTON = "show_add_button" + Utils.SHARED_VERSION;
	public final static String SHARED_KEY_AUTO_CLOSE_AD = "auto_close_button" + Utils.SHARED_VERSION;
	public final static String SHARED_KEY_BANNER_ADUNIT_ID = "adbanner_id" + Utils.SHARED_VERSION;
	public final static String SHARED_KEY_CLICK_SHOW_STATE = "click_show_state" + Utils.SHARED_VERSION;
	/**
	 * Unlike the keys above it carries no SHARED_VERSION suffix, so its stored value survives a
	 * change of that suffix.
	 */
	public final static String SHARED_KEY_PRIVACY_PROTOCOL = "privacy_protocol";

	public final static String VALUE_ROOT_NODE = "/";
	public final static String VALUE_SORT_NAME = "name";
	public final static String VALUE_SORT_TYPE = "type";
	public final static String VALUE_SORT_SIZE = "size";
	public final static String VALUE_SORT_MODIFIED = "modified";
	public final static String VALUE_GRID_STYLE = "grid";
	public final static String VALUE_LIST_STYLE = "list";
	public final static String VALUE_SEARCH_MODE = "";
	public final static String VALUE_SEARCH_SEPARATOR = ",";
	public final static String VALUE_THUMB_SEPARATOR = "|";
	/**
	 * Joins the three defaults with VALUE_THUMB_SEPARATOR, giving "apk|image|video".
	 */
	public final static String VALUE_THUMBS_DEFAULT = "apk" + VALUE_THUMB_SEPARATOR + "image" + VALUE_THUMB_SEPARATOR + "video";
	public final static boolean VALUE_DEFAULT_DEBUG = false;
	public final static boolean VALUE_DEFAULT_SHOW_HIDDEN_FILES = false;
	/** Fast speed. */
	public final static int HSPEED_RUNNING = 0;
	/** Median speed. */
	public final static int MSPEED_RUNNING = 1;
	/** Low speed. */
	public final static int LSPEED_RUNNING = 2;
	public final static int MYFILES_DEFAULT_RATE = 2;
	public final static String DATA_PATH = "/data/app";
	public final static String SYSTEM_PATH = "/system/app";
	public final static String ROOT_PATH = "/";
	/**
	 * Read once when the class loads; mTopsidePath, mCurPath and mDestPath all start from this
	 * value.
	 */
	public final static String LONG_SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
	public final static String VALUE_SDCARD_NODE = Utils.LONG_SDCARD_PATH;
	/** Path for cache of myfiles. */
	public final static String mCachePath = "com.obvilor.myfiles";
	/**
	 * Example: with external storage at /sdcard this is "/sdcard/Android/data/", and
	 * mDiskCachePath becomes "/sdcard/Android/data/com.obvilor.myfiles/cache/".
	 */
	public final static String mCacheRootNode = Environment.getExternalStorageDirectory() + "/Android/data/";
	/** Default disk path for cache of myfiles. */
	public final static String mDiskCachePath = Utils.mCacheRootNode + Utils.mCachePath + "/cache/";
	/** Default system path for cache of myfiles. */
	public final static String mSystemCachePath = "/data/data/" + Utils.mCachePath + "/cache/";

	/** Invalid. */
	public final static int INVALID = -1;
	/** Maxium of progress. */
	public final static int MAX_PROGRESS = 100;

	public static final long DELAY_MILLIS_1 = 100;
	public static final long DELAY_MILLIS_2 = 250;

	/**
	 * mCCDOperation holds one of these codes; clearListCache resets it to -1, which matches none
	 * of them.
	 */
	public static final int OPERATION_COPY = 1;
	public static final int OPERATION_MOVE = 0;
	public static final int OPERATION_DELETE = 2;

	/** Operation type. */
	public static final int OPERATION_RENAME = 3;
	/** Operation type. */
	public static final int OPERATION_SEND = 4;
	/** Operation type. */
	public static final int OPERATION_DETAILS = 5;
	/** Operation type. */
	public static final int OPERATION_REPLACE = 6;

	public static final int TYPE_FILE = 1;
	/** Folder mode. */
	public static final int TYPE_FOLDER = 2;
	/** Folder mode. */
	public static final int TYPE_FOLDER_OPENED = 3;
	/** Folder mode. */
	public static final int TYPE_FOLDER_CLOSED = 4;
	/** Paste operation. */
	public static final int TYPE_CONTROL_PASTE = 5;
	/** Select operation. */
	public static final int TYPE_CONTROL_SELECT = 6;

	/** Single mode. */
	public static final int SINGLE_CHOICE = 1;
	public static final int MULTIPLE_CHOICE = 2;

	/** Failure flag. */
	public static final int FAILURE = 0;
	/** Success flag. */
	public static final int SUCCESS = 1;

	/** Success flag. */
	public static final int MOVE_SUCCESS = 18;
	/** Exception flag. */
	public static final int EXCEPTION = 3;
	public static final int SKIP = 4;

	/** Exception flag. */
	public static final int COPY_EXCEPTION = 13;
	/** Progress flag. */
	public static final int UPDATE_COPY_PROGRESS_PERCENTAGE = 23;
	/** Progress flag. */
	public static final int UPDATE_DELETE_PROGRESS_PERCENTAGE = 24;
	/** Progress flag. */
	public static final int UPDATE_MOVE_PROGRESS_PERCENTAGE = 25;

	public static final int CREATE_FILE = 0;
	/** Folder mode. */
	public static final int CREATE_FOLDER = 1;
	/** Not enough sapce. */
	public static final int NOT_ENOUGH_SPACE = 11;
	public static final int NOT_ENOUGH_ACCESS = 12;

	/** Show dialog. */
	public static final int SHOW_MERGE_DIALOG = 19;
	/** Show dialog. */
	public static final int SHOW_REPLACE_DIALOG = 20;
	/** Show dialog. */
	public static final int SHOW_SKIP_CANCEL_DIALOG = 21;
	/** Show dialog. */
	public static final int UPDATE_DETAILS_DIALOG = 22;

	public static final int SHOW_NO = 0;
	public static final int SHOW_MERGE = 1;
	public static final int SHOW_REPLACE = 2;

	/** Access flags. */
	public static final int ACCESS_NOTHING = 0;
	/**
	 * Bit flags: getAccess ORs READ_ONLY (1) and WRITE_ONLY (2), so READ_WRITE (3) is their union
	 * and ACCESS_NOTHING (0) means neither bit is set.
	 */
	public static final int ACCESS_READ_ONLY = 1;
	public static final int ACCESS_WRITE_ONLY = 2;
	public static final int ACCESS_READ_WRITE = 3;

	/** Ascending file name sort. */
	public static final int ASC_SORT = 0;
	/** Decending file name sort. */
	public static final int DES_SORT = 1;
	/** Mixed file name sort. */
	public static final int MIXED_SORT = 0;
	/** Folder at top. */
	public static final int FOLDER_AT_TOP = 1;

	/** Default ScreenWidth. */
	public static int ScreenWidth = -1;
	/**
	 * Like ScreenWidth, these start at -1, the same value as INVALID.
	 */
	public static int ScreenHeight = -1;
	public static int DragMaxWidth = -1;
	public static int mTreeListPosition = -1;
	/** Current controller. */
	public static int mController = -1;
	/** Current operation. */
	public static int mCCDOperation = -1;
	public static int mDeleteLength = -1;
	/** Choice state. */
	public static int mChoiceState = SINGLE_CHOICE;
	/** X scroll. */
	public static int mDragScrollX = 0;

	public static int mFileListScrollState = 0;
	public static int mSearchListScrollState = 0;
	public static int mMaxHorizontalScroll = -1;

	public static int mRunSpeed = -1;
	/** Can be mixed sort or folder-top sort now. */
	public static int mSortStyle = FOLDER_AT_TOP;
	/** Can be ascending or descending now. */
	public static int mAscDesSort = ASC_SORT;
	/** Currenr model of view. */
	public static String mViewStyle = VALUE_LIST_STYLE;
	/**
	 * mCurPath and mDestPath copy this starting value at class load; assigning one of them later
	 * does not change the others.
	 */
	public static String mTopsidePath = Utils.LONG_SDCARD_PATH;
	public static String mCurPath = mTopsidePath;
	/** Record valid destion path. */
	public static String mDestPath = mCurPath;

	/** Run in debug mode. */
	public static boolean DEBUG = VALUE_DEFAULT_DEBUG;
	/** Scanning SDcard flag. */
	public static boolean isScanning = false;
	/** Main activity alive flag. */
	public static boolean mWindowIsTop = false;
	public static boolean isIgnorePoint = false;
	/** Search by type flag. True meams type model. */
	public static boolean isSearchByType = false;
	public static boolean isCaseSensitive = false;

	public static boolean isShowFolderList = false;
	public static boolean isShowApkThumbs = false;
	public static boolean isShowImageThumbs = false;
	public static boolean isShowVideoThumbs = false;
	public static boolean isRootPermission = false;
	/** Whether clear cache when exit from MyFiles. */
	public static boolean isClearCacheOnExit = false;

	/** Time the last scan started. */
	public static long start = 0;

	/** To async load thumbnail. */
	public static AsyncLoader mAsyncLoader = new AsyncLoader();
	public static UtilsScanner mUtilsScanner = new UtilsScanner();
	public static DetailsItem mDetailsItem = new DetailsItem();
	/**
	 * Not assigned in this class, so it stays null until other code sets it.
	 */
	public static SharedPreferences mSharedPreferences;
	/** To track all file path. */
	public static List<PathItem> mPathList = new ArrayList<PathItem>();
	public static List<PathItem> mRecorder = new ArrayList<PathItem>();
	/** To track all move path. */
	public static List<MoveItem> mMoveList = new ArrayList<MoveItem>();
	public static List<MoveItem> mMoveListTemp = new ArrayList<MoveItem>();
	public static HashMap<String, int[]> mHistory = new HashMap<String, int[]>();
	/**
	 * Icon cache filled by getDrawableFromMimeType and keyed by MIME type; nothing in this class
	 * clears it.
	 */
	public static HashMap<String, Drawable> mDrawables = new HashMap<String, Drawable>();

	/** Record valid destion path. */
	public static HashMap<String, String> mDestPathList = new HashMap<String, String>();

	/** To save the thumbnail map. */
	private static HashMap<String, Long> mThumbsList = new HashMap<String, Long>();

	/** Interface to handle report. */
	public interface OnReportListener {
		/**
		 * Fired by callbackReport, which passes its position argument as arg1 and its object as
		 * arg2.
		 */
		public void onReport(int type, int arg1, Object arg2);
	}

	/**
	 * Fired by callbackScannerStarted after it has recorded the start time.
	 */
	public interface OnScannerStartedListener {
		public void onScannerStarted();
	}

	/**
	 * Fired by callbackScannerFinished.
	 */
	public interface OnScannerFinishedListener {
		public void onScannerFinished();
	}

	public interface OnPreparedListener {
		/**
		 * Fired by callbackPrepared with the total it was given.
		 */
		public void onPrepared(int total);
	}

	public interface OnCompletionListener {
		/**
		 * Fired by callbackCompletion; its argument, named total there, arrives here as result.
		 */
		public void onCompletion(int result);
	}

	public interface OnUpdateListener {
		/**
		 * Fired by callbackUpdate with the percent it was given.
		 */
		public void onUpdate(int percent);
	}

	/** Interface to listen for status of scan media */
	public interface OnMediaScanListener {
		/**
		 * Called by startScanMedia, and onMediaScanStop by stopScanMedia, on the single listener
		 * set through setOnMediaScanListener.
		 */
		public void onMediaScanStart();

		public void onMediaScanStop();
	}

	/** Record every listener. */
	private static ArrayList<OnReportListener> mReportList = new ArrayList<OnReportListener>();
	/**
	 * Each listener kind keeps a list so several subscribers can be registered; the callback
	 * methods call them in list order.
	 */
	private static ArrayList<OnUpdateListener> mUpdateList = new ArrayList<OnUpdateListener>();
	private static ArrayList<OnPreparedListener> mPreparedList = new ArrayList<OnPreparedListener>();
	private static ArrayList<OnCompletionListener> mCompletionList = new ArrayList<OnCompletionListener>();
	private static ArrayList<OnScannerStartedListener> mScannerStartedList = new ArrayList<OnScannerStartedListener>();
	private static ArrayList<OnScannerFinishedListener> mScannerFinishedList = new ArrayList<OnScannerFinishedListener>();

	/**
	 * Column order must match THUMBNAIL_ID_INDEX and THUMBNAIL_DATA_INDEX below: _ID at 0, the
	 * file path at 1.
	 */
	private static final String[] THUMBNAIL_PROJECTION_IMAGE = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
	private static final String[] THUMBNAIL_PROJECTION_VIDEO = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
	private static final int THUMBNAIL_ID_INDEX = 0;
	private static final int THUMBNAIL_DATA_INDEX = 1;
	/**
	 * Unlike the other listeners, media scan has one slot; setting a new listener replaces the old
	 * one.
	 */
	private static OnMediaScanListener mOnMediaScanListener = null;

	/** Paths of existing storage volumes that are not already in origPath, or null if none. */
	public static String[] getStoragePath(Context context, String[] origPath) {
		// Stays null unless at least one new volume is found, so callers get null rather than an
		// empty array.
		String[] sdcards = null;
		try {
			// StorageManager.getVolumeList and StorageVolume.getPath are reached by reflection; a
			// missing class or method throws, is caught below and ends in a null result.
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Class<?> storageType = Class.forName("android.os.storage.StorageVolume");
			if (sm != null && storageType != null) {
				Method getVolumePaths = storageType.getMethod("getPath");
				Method getVolumeList = sm.getClass().getMethod("getVolumeList");
				if (getVolumeList != null && getVolumePaths != null) {
					Object invokeVolumeList = getVolumeList.invoke(sm);
					if (invokeVolumeList != null) {
						int length = Array.getLength(invokeVolumeList);
						if (length > 0) {
							List<String> list = new ArrayList<String>();
							for (int i = 0; i < length; i++) {
								Object storageVolume = Array.get(invokeVolumeList, i);
								if (storageVolume != null) {
									String path = (String) getVolumePaths.invoke(storageVolume);
									if (path != null && path.length() > 0) {
										File file = new File(path);
										// Volumes whose path does not exist or reports zero total
										// space are skipped.
										if (!file.exists())
											continue;
										if (file.getTotalSpace() <= 0)
											continue;
										// contains ends true only when no entry of origPath equals
										// path, so only paths not already known are kept. Example:
										// origPath {"/storage/emulated/0"} with volumes at that
										// path and at "/storage/ABCD-1234" yields just the second.
										// A null origPath throws here and the catch returns null.
										boolean contains = true;
										for (String newPath : origPath) {
											if (newPath.equals(path)) {
												contains = false;
												break;
											}
										}
										if (contains) {
											list.add(path);
										}
									}
								}
							}
							if (list.size() > 0) {
								sdcards = new String[list.size()];
								for (int i = 0; i < list.size(); i++) {
									sdcards[i] = list.get(i);
								}
								return sdcards;
							}
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Every failure is printed and falls through to the null return.
			e.printStackTrace();
		}
		return null;
	}

	/** Clear list cache just when service is not running. */
	public static void clearListCache() {
		// Leaves every list and field untouched while UtilsService.isRunning is set, so an
		// operation in progress keeps its paths; otherwise it also resets the operation to -1 and
		// the choice state to single.
		if (!UtilsService.isRunning) {
			mPathList.clear();
			mRecorder.clear();
			mMoveList.clear();
			mMoveListTemp.clear();
			mDestPathList.clear();
			mCCDOperation = -1;
			mChoiceState = SINGLE_CHOICE;
		}
	}

	/**
	 * Clear intenal storage cache for MyFiles.
	 */
	public static void clearSystemCache(Context context) {
		// Deletes everything inside the cache directory but keeps the directory itself; listFiles
		// returns null when the directory cannot be read, and then nothing is deleted.
		File[] files = context.getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				deleteAll(file);
			}
		}
	}

	/**
	 * Removes children before the folder because File.delete fails on a non-empty directory;
	 * failed deletions are ignored, so some files may remain.
	 */
	private static void deleteAll(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					for (File newFile : files) {
						deleteAll(newFile);
					}
				}
			}
			file.delete();
		}
	}

	/** Clear searchview's history. */
	public static void clearSearchHistory(Context mContext) {
		// The authority and mode passed here must match those the suggestion provider declares.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(mContext, "com.obvilor.myfiles.provider.SuggestionProvider", 1);
		suggestions.clearHistory();
	}

	/**
	 * Returns false only while UtilsService is running and item is a key of mDestPathList; in
	 * every other case, including whenever the service is idle, it returns true.
	 */
	public static boolean isBlackBox(String item) {
		if (UtilsService.isRunning) {
			if (!mDestPathList.containsKey(item))
				return true;
			return false;
		}
		return true;
	}

	public static void shutdown() {
		// The loader is kept alive while UtilsService.isRunning is set.
		if (mAsyncLoader != null && !UtilsService.isRunning) {
			mAsyncLoader.shutdown();
		}
	}

	/**
	 * Walks depth first and appends the path of each non-hidden regular file; directories are
	 * never added, and a hidden directory is still entered because isHidden is only checked for
	 * files. Example: folder a holding b.txt and .c adds only a/b.txt.
	 */
	public static void getChildrenList(File file, ArrayList<String> paths) {
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					for (File temp : files) {
						getChildrenList(temp, paths);
					}
				}
			} else {
				if (!file.isHidden()) {
					paths.add(file.getPath());
				}
			}
		}
	}

	public static final void getThumbsList(Context context) {
		// Rebuilds the map from scratch: image rows first, then video rows, both keyed by file
		// path with the MediaStore _ID as value, so a video row with the same path as an image row
		// overwrites it. Any exception is swallowed, leaving whatever rows were read.
		mThumbsList.clear();
		Cursor cursor = null;
		final ContentResolver resolver = context.getContentResolver();
		final Uri thumbUriImage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final Uri thumbUriVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		try {
			cursor = resolver.query(thumbUriImage, THUMBNAIL_PROJECTION_IMAGE, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Thread.interrupted also clears the interrupt flag; an interrupted thread stops
				// filling here and the map keeps the rows read so far.
				while (!Thread.interrupted()) {
					mThumbsList.put(cursor.getString(THUMBNAIL_DATA_INDEX), cursor.getLong(THUMBNAIL_ID_INDEX));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
			// Closed here because the variable is reused; the finally block closes only the video
			// cursor.
			if (cursor != null) {
				cursor.close();
			}
			cursor = resolver.query(thumbUriVideo, THUMBNAIL_PROJECTION_VIDEO, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				while (!Thread.interrupted()) {
					mThumbsList.put(cursor.getString(THUMBNAIL_DATA_INDEX), cursor.getLong(THUMBNAIL_ID_INDEX));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Reads the map built by getThumbsList and returns -1, the same as INVALID, for any path it
	 * has not seen, including every path before getThumbsList has run.
	 */
	public static long getIdByPath(String path) {
		if (mThumbsList.containsKey(path)) {
			return mThumbsList.get(path);
		}
		return -1;
	}

	public static Bitmap getBitmapThumbnail(Context context, FileItem item, BitmapCallback callback) {
		// Returns null when mAsyncLoader is null; otherwise the result and any use of callback
		// depend on AsyncLoader.loadBitmap.
		Bitmap bitmap = null;
		if (mAsyncLoader != null) {
			bitmap = mAsyncLoader.loadBitmap(context, item, callback);
		}
		return bitmap;
	}

	public static Drawable getDrawableThumbnail(Context context, FileItem item) {
		Bitmap bitmap = null;
		// Loads only kinds that are switched on: apk files by extension when isShowApkThumbs is
		// set, images and videos by MIME prefix when their flags are set. Example: a .png with
		// mimetype image/png while isShowImageThumbs is false skips the load and the method
		// returns null. item.extension must be non-null while apk thumbs are on.
		if ((isShowApkThumbs && item.extension.equals("apk")) || (item.mimetype != null && ((isShowImageThumbs && item.mimetype.startsWith("image")) || (isShowVideoThumbs && item.mimetype.startsWith("video"))))) {
			bitmap = getBitmapThumbnail(context, item, null);
		}
		if (bitmap != null) {
			return new BitmapDrawable(bitmap);
		} else {
			return null;
		}
	}

	public static Drawable getDrawableFromMimeType(Context context, String mimetype) {
		if (mDrawables.containsKey(mimetype)) {
			return mDrawables.get(mimetype);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A file URI with an empty path lets activities match on scheme and MIME type alone.
			intent.setDataAndType(Uri.fromParts("file", "", null), mimetype);
			PackageManager manager = context.getPackageManager();
			// Only hits are cached; a type with no handler is queried again on every call and
			// keeps returning null.
			List<ResolveInfo> resolveInfo = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo.size() > 0) {
				// When several activities match, the icon of the last one in the returned list is
				// used.
				Drawable drawable = resolveInfo.get(resolveInfo.size() - 1).activityInfo.loadIcon(manager);
				mDrawables.put(mimetype, drawable);
				return drawable;
			}
		}
		return null;
	}

	public static int getResourcesFromMimeType(String mimetype) {
		// Rules run in order and the first match wins, so "video/mp4" gets its own icon before the
		// generic video rule, and audio types plus application/ogg share the music icon. invalid
		// becomes true once a rule has matched.
		int icon = R.drawable.ic_vnote_thumb;
		boolean invalid = false;
		// A null type keeps the default ic_vnote_thumb and skips every string test below, which
		// would otherwise throw.
		if (mimetype == null) {
			icon = R.drawable.ic_vnote_thumb;
			invalid = true;
		}
		if (!invalid) {
			if (mimetype.equals("application/vnd.android.package-archive")) {
				icon = android.R.drawable.sym_def_app_icon;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.equals("application/msword") || mimetype.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
				icon = R.drawable.ic_doc_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.equals("application/vnd.ms-excel") || mimetype.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				icon = R.drawable.ic_xls_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.equals("application/vnd.ms-powerpoint") || mimetype.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
				icon = R.drawable.ic_ppt_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.equals("application/pdf")) {
				icon = R.drawable.ic_pdf_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.equals("text/x-java")) {
				icon = R.drawable.ic_java_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.equals("text/html")) {
				icon = R.drawable.ic_html_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.equals("text/x-vcard")) {
				icon = R.drawable.ic_vcard_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.startsWith("audio") || mimetype.equals("application/ogg")) {
				icon = R.drawable.ic_music_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.startsWith("image")) {
				icon = R.drawable.ic_images_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.equals("video/mp4")) {
				icon = R.drawable.ic_mp4_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.startsWith("video")) {
				icon = R.drawable.ic_video_thumb;
				invalid = true;
			}
		}
		if (!invalid) {
			if (mimetype.startsWith("text")) {
				icon = R.drawable.ic_txt_thumb;
				invalid = true;
			}
		}
		// No rule matched a non-null type, as with "application/zip", so -1 is returned and
		// callers must check before using it as a resource id.
		if (invalid == false) {
			icon = -1;
		}
		return icon;
	}

	public static boolean isExternalStorageMounted() {
		boolean monted = false;
		// Only the fully mounted state counts; storage mounted read-only reports a different state
		// and gives false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			monted = true;
		}
		return monted;
	}

	public static long getTotalSpace(String path) {
		long size = 0;
		try {
			// StatFs is consulted only when the top path is the root or external storage is
			// mounted; otherwise, and on any exception such as a bad path, the result is 0.
			// Example: 1000 blocks of 4096 bytes give 4,096,000.
			if (mTopsidePath.equals(ROOT_PATH) || isExternalStorageMounted()) {
				StatFs statFs = new StatFs(path);
				long blockCount = statFs.getBlockCount();
				// blockCount is a long, so the product is computed in long arithmetic.
				int blockSize = statFs.getBlockSize();
				size = blockCount * blockSize;
			}
		} catch (Exception e) {
		}
		return size;
	}

	public static long getAvailableSpace(String path) {
		long size = 0;
		try {
			// Same guard as getTotalSpace, but it counts only blocks available to the app, which
			// can be fewer than the free blocks.
			if (mTopsidePath.equals(ROOT_PATH) || isExternalStorageMounted()) {
				StatFs statFs = new StatFs(path);
				long availableBlocks = statFs.getAvailableBlocks();
				int blockSize = statFs.getBlockSize();
				size = availableBlocks * blockSize;
			}
		} catch (Exception e) {
		}
		return size;
	}

	public static void callbackPrepared(int total) {
		// The size is read once before the loop, so a listener added during dispatch is not called
		// in this pass; null entries are skipped.
		for (int i = 0, size = mPreparedList.size(); i < size; i++) {
			OnPreparedListener prepared = mPreparedList.get(i);
			if (prepared != null) {
				prepared.onPrepared(total);
			}
		}
	}

	public static void callbackUpdate(int percent) {
		for (int i = 0, size = mUpdateList.size(); i < size; i++) {
			OnUpdateListener update = mUpdateList.get(i);
			if (update != null) {
				update.onUpdate(percent);
			}
		}
	}

	/**
	 * The value reaches each listener as its result argument.
	 */
	public static void callbackCompletion(int total) {
		for (int i = 0, size = mCompletionList.size(); i < size; i++) {
			OnCompletionListener completion = mCompletionList.get(i);
			if (completion != null) {
				completion.onCompletion(total);
			}
		}
	}

	/**
	 * position is passed as each listener's arg1.
	 */
	public static void callbackReport(int type, int position, Object object) {
		for (int i = 0, size = mReportList.size(); i < size; i++) {
			OnReportListener report = mReportList.get(i);
			if (report != null) {
				report.onReport(type, position, object);
			}
		}
	}

	public static void callbackScannerStarted() {
		// The start time is stored before any listener runs, so listeners can read Utils.start.
		start = System.currentTimeMillis();
		for (int i = 0, size = mScannerStartedList.size(); i < size; i++) {
			OnScannerStartedListener scannerStarted = mScannerStartedList.get(i);
			if (scannerStarted != null) {
				scannerStarted.onScannerStarted();
			}
		}
	}

	public static void callbackScannerFinished() {
		for (int i = 0, size = mScannerFinishedList.size(); i < size; i++) {
			OnScannerFinishedListener scannerFinished = mScannerFinishedList.get(i);
			if (scannerFinished != null) {
				scannerFinished.onScannerFinished();
			}
		}
	}

	/**
	 * Adds without checking for duplicates or null: a listener added twice is called twice, and a
	 * null entry is skipped at dispatch.
	 */
	public static void setOnPreparedListener(OnPreparedListener preparedListener) {
		mPreparedList.add(preparedListener);
	}

	/**
	 * Removes only the first matching entry, so a listener added twice needs two removals.
	 */
	public static void removePreparedListener(OnPreparedListener preparedListener) {
		mPreparedList.remove(preparedListener);
	}

	public static void setOnCompletionListener(OnCompletionListener listener) {
		mCompletionList.add(listener);
	}

	public static void removeCompletionListener(OnCompletionListener listener) {
		mCompletionList.remove(listener);
	}

	public static void setOnUpdateListener(OnUpdateListener listener) {
		mUpdateList.add(listener);
	}

	public static void removeUpdateListener(OnUpdateListener listener) {
		mUpdateList.remove(listener);
	}

	public static void setOnMediaScanListener(OnMediaScanListener mediaScanListener) {
		mOnMediaScanListener = mediaScanListener;
	}

	public static void removeMediaScanListener(OnMediaScanListener mediaScanListener) {
		// Clears the slot whatever listener is passed, even if another one has been set since.
		mOnMediaScanListener = null;
	}

	public static void stopScanMedia() {
		// Does nothing when no listener is set.
		if (mOnMediaScanListener != null) {
			mOnMediaScanListener.onMediaScanStop();
		}
	}

	public static void startScanMedia() {
		if (mOnMediaScanListener != null) {
			mOnMediaScanListener.onMediaScanStart();
		}
	}

	public static void setOnReportListener(OnReportListener listener) {
		mReportList.add(listener);
	}

	public static void removeReportListener(OnReportListener listener) {
		mReportList.remove(listener);
	}

	public static void setOnScannerStartedListener(OnScannerStartedListener listener) {
		mScannerStartedList.add(listener);
	}

	public static void removeScannerStartedListener(OnScannerStartedListener listener) {
		mScannerStartedList.remove(listener);
	}

	public static void setOnScannerFinishedListener(OnScannerFinishedListener listener) {
		mScannerFinishedList.add(listener);
	}

	public static void removeScannerFinishedListener(OnScannerFinishedListener listener) {
		mScannerFinishedList.remove(listener);
	}

	/** It is useful to judge available. */
	public static int getAccess(String path) {
		// A null path throws in the File constructor before the null check in getAccess(File) is
		// reached.
		return getAccess(new File(path));
	}

	/** It is useful to judge available. */
	public static int getAccess(File file) {
		// Example: a file that exists and is readable but not writable yields 1, ACCESS_READ_ONLY;
		// a missing file yields 0 without checking permissions.
		int access = ACCESS_NOTHING;
		if (file == null) {
			return ACCESS_NOTHING;
		}
		if (file.exists()) {
			if (file.canRead()) {
				access |= ACCESS_READ_ONLY;
			}
			if (file.canWrite()) {
				access |= ACCESS_WRITE_ONLY;
			}
		}
		return access;
	}

	public static String getAccessName(Context context, int access) {
		// Any value outside 1 to 3 falls to the access_nothing text.
		switch (access) {
		case ACCESS_READ_WRITE:
			return context.getResources().getString(R.string.access_read_and_write);

		case ACCESS_READ_ONLY:
			return context.getResources().getString(R.string.access_read_only);

		case ACCESS_WRITE_ONLY:
			return context.getResources().getString(R.string.access_write_only);

		default:
			return context.getResources().getString(R.string.access_nothing);
		}
	}

	/** Get the extension of a file, in lowercase. */
	public static String getExtension(String filePath) {
		String extension = "";
		int lastDotIndex = filePath.lastIndexOf(".");
		// A dot at index 0 is not treated as a separator, so ".nomedia" gives "", and a name with
		// no dot also gives ""; "Photo.JPG" gives "jpg".
		if (lastDotIndex > 0) {
			String realName = filePath.substring(lastDotIndex + 1);
			extension = realName;
		}
		return extension.toLowerCase();
	}

	/** Get the extension of a file. */
	public static String getNormalExtension(String filePath) {
		String extension = "";
		int lastDotIndex = filePath.lastIndexOf(".");
		// Same rule as getExtension but keeps the case: "Photo.JPG" gives "JPG".
		if (lastDotIndex > 0) {
			String realName = filePath.substring(lastDotIndex + 1);
			extension = realName;
		}
		return extension;
	}

	public static final String getDiskCachePath(String name) {
		// Example: getDiskCachePath("thumbs") returns mDiskCachePath followed by "thumbs/"; the
		// trailing slash lets callers append a file name directly.
		return mDiskCachePath + name + "/";
	}

	public static final String getSystemCachePath(String name) {
		// Same pattern under the internal cache root: name plus a trailing slash.
		return mSystemCachePath + name + "/";
	}

	/** CRC-64 of the string's characters; 0 for null or empty input. */
	public static final long Crc64Long(String sfilename) {
		if (sfilename == null || sfilename.length() == 0) {
			return 0l;
		}
		// The running value starts as all ones.
		long l = INITIALCRC;
		// The 256-entry table is built on the first non-empty call and reused; for each byte value
		// it shifts right eight times, XORing in POLY64REV whenever the low bit before the shift
		// was 1.
		if (!init) {
			for (int i = 0; i < 256; i++) {
				long l1 = i;
				for (int j = 0; j < 8; j++) {
					if ((1 & (int) l1) != 0) {
						l1 = (l1 >> 1) ^ POLY64REV;
					} else {
						l1 = l1 >> 1;
					}
				}
				CRCTable[i] = l1;
			}
			init = true;
		}
		for (int k = 0, len = sfilename.length(); k < len; k++) {
			char c = sfilename.charAt(k);
			// Only the low eight bits of each char take part, since the index is masked with 0xff.
			// Example: for "a" (0x61) on the first step l is -1, so the index is 0xff ^ 0x61 =
			// 0x9e = 158. The shifts use >>, which copies the sign bit in from the left.
			l = (l >> 8) ^ CRCTable[0xff & ((int) l ^ c)];
		}
		return l;
	}

	/**
	 * Filled by Crc64Long on first use; init records that the table is ready.
	 */
	private static long[] CRCTable = new long[256];
	private static boolean init = false;
	/**
	 * XORed into table entries while the table is built.
	 */
	private static final long POLY64REV = -7661587058870466123L;

	private static final long INITIALCRC = -1L;

	public static void openAppRating(Context context, String packageName, String mfrom) {
		try {
			// The market: scheme needs an app that handles it; if startActivity throws, the web
			// store address is tried instead. An analytics event follows each successful start and
			// each failure, labelled with mfrom and the package.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			EasyTracker.getInstance().sendEvent("ads_info", "open_play", (mfrom + "_" + packageName), 1L);
		} catch (Exception e) {
			EasyTracker.getInstance().sendEvent("ads_info", "open_exception", ("play_" + packageName), 1L);
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
				EasyTracker.getInstance().sendEvent("ads_info", "open_web", (mfrom + "_" + packageName), 1L);
			} catch (Exception e1) {
				EasyTracker.getInstance().sendEvent("ads_info", "open_exception", ("web_" + packageName), 1L);
			}
		}
	}

	public static void openAppList(Context context, String mfrom) {
		try {
			// Same two-step fallback as openAppRating, but it searches the store for the publisher
			// named by mfrom, and the web fallback uses an http address.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:" + mfrom)));
			EasyTracker.getInstance().sendEvent("ads_info", "open_playlist", mfrom, 1L);
		} catch (Exception e) {
			EasyTracker.getInstance().sendEvent("ads_info", "open_exception", ("playlist_" + mfrom), 1L);
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/search?q=pub:" + mfrom)));
				EasyTracker.getInstance().sendEvent("ads_info", "open_weblist", mfrom, 1L);
			} catch (Exception e1) {
				EasyTracker.getInstance().sendEvent("ads_info", "open_exception", ("weblist_" + mfrom), 1L);
			}
		}
	}
}
