/*
 * Runs file copy, move, delete and details operations as a started Android service, each on its
 * own worker thread, and reports progress through a Handler on the thread that created the
 * service. The operation is chosen by Utils.mCCDOperation, and its inputs come from shared static
 * state in Utils such as mPathList, mDestPath and mMoveList. Each worker arms DELAY_MILLIS_2 with
 * -1, posts PERFORM_PREPARED, and waits while the handler starts a sizing thread. When that thread
 * stores its elapsed time, the handler switches to polling a percentage: the drop in free space
 * for copy, or recorded entries for move and delete. Workers check the static mQuitThread flag
 * between steps, and PERFORM_COMPLETE stops the periodic messages, resets state and stops the
 * service.
 */
package com.obvilor.myfiles.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import com.obvilor.myfiles.MyFiles;
import com.obvilor.myfiles.R;
import com.obvilor.myfiles.common.FileInfo;
import com.obvilor.myfiles.common.MoveItem;
import com.obvilor.myfiles.common.PathItem;
import com.obvilor.myfiles.utils.MediaFile;
import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UtilsService extends Service {
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Fixed id used both to post the progress notification and to cancel it, so each new
	 * notification replaces the previous one.
	 */
	private static final int NotificationId = 10010;
	/**
	 * Acquired in onCreate and released only in onDestroy, so it is held for the whole life of the
	 * service.
	 */
	private PowerManager.WakeLock mWakeLock;
	private static final int START_STICKY = 0;
	private NotificationManager mNotificationManager;
	
	//The message of EventHandler
	private static final int PERFORM_PREPARED = 1;          //准备工作
	/**
	 * PERFORM_COMPLETE is posted once by a worker when its loop ends; its handler stops the
	 * periodic progress messages, resets shared state and stops the service.
	 */
	private static final int PERFORM_COMPLETE = 2;
	private static final int PERFORM_UPDATE = 3;            //更新进度信息
	private static final int PERFORM_REPORT_RECORDER = 4;   //记录操作状态
	/**
	 * Handled by passing obj as a path and arg1 as the type to mediaMounted.
	 */
	private static final int PERFORM_SCANING = 5;
	private static final int PERFORM_LOADING = 6;  //媒体扫描
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerExternalStorageListener();
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, so a long copy or delete
		// keeps going; the tag is the class name.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
		// A notification left from an earlier background run is removed when the service starts in
		// the foreground.
		if (!isRunInBackground) {
			mNotificationManager.cancel(NotificationId); //cancel the specific notification
		}
		// Used by mediaMounted to remove rows of deleted or moved files from the media store.
		if (mContentResolver == null) {
			mContentResolver = getContentResolver();
		}
		// Must run before any worker posts, because postEventFromPerform drops every message while
		// mEventHandler is null.
		Initialization();
	}
	
	/**
	 * Create the event handler 
	 */
	private void Initialization() {
		Looper looper;
		// onCreate runs on the main thread, so myLooper normally returns the main looper, and all
		// handler work, including progress polling and callbacks into Utils, runs there; the main
		// looper is the fallback.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
	}
	
	@Override
	public void onDestroy() {
		// The receiver was registered on this service's context and must be unregistered before it
		// is destroyed.
		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only an intent whose extras hold perform=true starts work; any other start returns
		// without starting anything.
		if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("perform")) {
			performOperation();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		return null;
	}
	
	@Override
	public void onRebind(Intent paramIntent) {}

	@Override
	public boolean onUnbind(Intent paramIntent) {
		return false;
	}
	
	private BroadcastReceiver mUnmountReceiver;
	public void registerExternalStorageListener() {
		// Guarded so a second call does not register a second receiver.
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				
                @Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_MEDIA_CHECKING) ||
							action.equals(Intent.ACTION_MEDIA_MOUNTED) ||
							action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
						// A storage state change ends the running operation: completeCallbackInfo
						// sets mQuitThread, which each worker loop checks, and removes the
						// notification.
						completeCallbackInfo();
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_CHECKING);
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media broadcasts carry a file: URI, and an IntentFilter with no data scheme does not
			// match intents that carry data, so the scheme is needed for these actions to arrive.
			filter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, filter);
		}
	}
	
	/**
	 * DELAY_MILLIS_0 is the 100 ms poll step used by workers waiting for sizing and by the
	 * PREPARED handler re-posting itself. DELAY_MILLIS_1 is the 250 ms settle pause and the
	 * refresh period for delete, move and details updates.
	 */
	private static final long DELAY_MILLIS_0 = 100L;
	private static final long DELAY_MILLIS_1 = 250L;
	/**
	 * A value of -1 means sizing has not finished. The sizing threads store their elapsed
	 * milliseconds here, which releases the waiting worker and switches the handler to progress
	 * updates. It is volatile because it is written on one thread and polled on others.
	 */
	private volatile long DELAY_MILLIS_2 = -1L;
	/**
	 * Refresh interval for copy progress, chosen by calculateSizeByThread from the total size.
	 */
	private long DELAY_MILLIS_3 = DELAY_MILLIS_0;
	/**
	 * True from worker start until the handler's first PERFORM_PREPARED pass, so only that pass
	 * starts a sizing thread.
	 */
	private boolean isInitialization = false;
	
	/**
	 * The thread mode of the perform
	 */
	public static boolean mQuitThread = true; //停止标识
	/**
	 * Set by a worker thread when it starts and cleared when its loop ends; a worker started while
	 * another is running returns at once.
	 */
	public static boolean isRunning = false;  //运行标识
	/**
	 * Holds 0 to 100 while an operation runs; written on the handler thread from the
	 * get*Percentage methods.
	 */
	public static int mProgressDialogPercentage = -1; //线程进度
	/**
	 * Path of the last reported item, shown as the progress text.
	 */
	public static String mProgressDialogMessage; //线程执行信息
	/**
	 * Set when a moved or deleted path contains the app's package name.
	 */
	public static boolean mCacheDeleted = false; //缓存被移动或删除
	
	/**
	 * Buffer sizes for the file stream copy
	 */
	public static final int HQM = 131072;
	/**
	 * HQM, QMB, HMB, MB1 and MB2 are 128 KiB, 256 KiB, 512 KiB, 1 MiB and 2 MiB buffer sizes; MB5
	 * to MB50 serve only as total-size thresholds for DELAY_MILLIS_3.
	 */
	public static final int QMB = 262144;
	public static final int HMB = 524288;
	public static final int MB1 = 1048576;
	public static final int MB2 = 2097152;
	private static final int MB5 = 5242880;
	private static final int MB10 = 10485760;
	private static final int MB20 = 20971520;
	private static final int MB50 = 52428800;
	
	/**
	 * Read by each copy loop after every write. Because it is static, a speed change affects the
	 * file being copied from its next read. completeCallbackInfo resets it to MB2.
	 */
	private static int mMemory = MB2; //文件流字节读取缓存区大小
	/**
	 * Pause after each written buffer; it is 0 in the foreground.
	 */
	private static long mSleepTime = 0L; //线程休眠时间
	
	public void performOperation() {
		// Cleared before the worker starts, or its loops would see the flag from the last
		// completion and exit at once. Other codes start nothing.
		mQuitThread = false;
		// OPERATION_REPLACE goes straight to performMove and skips the nesting and name-clash
		// checks of initMove. DELETE and DETAILS have no pre-check.
		switch (Utils.mCCDOperation) {
		case Utils.OPERATION_MOVE: initMove(); break;
		case Utils.OPERATION_COPY: initCopy(); break;
		case Utils.OPERATION_DELETE: performDelete(); break;
		case Utils.OPERATION_DETAILS: performDetails(); break;
		case Utils.OPERATION_REPLACE: performMove(); break;
		}
	}
	
	/**
	 * 拷贝操作相关*/
	private void initCopy() {
		// A destination inside one of the sources would copy the tree into itself, so the UI is
		// asked to show the skip-or-cancel dialog and nothing starts.
		if (matchListPath()) {
			postEventFromPerform(PERFORM_UPDATE, Utils.SHOW_SKIP_CANCEL_DIALOG);
		} else {
			performCopy();
		}
	}
	
	private void performCopy() {
		Thread mCopyThread = new Thread(new Runnable() {
		
		@Override
		public void run() {
			if (isRunning) {
				return;
			}
			isRunning = true;
			// Arms the handshake before PERFORM_PREPARED is posted: the handler keeps re-posting
			// PREPARED while DELAY_MILLIS_2 is -1, and the loop below waits for the sizing thread
			// to change it.
			DELAY_MILLIS_2 = -1L;
			isInitialization = true;
			Utils.mDestPathList.clear();
			try {
			    Thread.sleep(DELAY_MILLIS_1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			postEventFromPerform(PERFORM_PREPARED, Utils.OPERATION_COPY);
			// Copy progress is measured against the total size from calculateSizeByThread and the
			// free space sampled with it, so copying must not start before both exist.
			while (DELAY_MILLIS_2 == -1L) {
				try {
					Thread.sleep(DELAY_MILLIS_0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			//等待PERFORM_PREPARED正常执行,顺便给文件拷贝留下n*100毫秒的余地
			try {
			    Thread.sleep(DELAY_MILLIS_1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ArrayList<String> mTempFileNameList = new ArrayList<String>(); //创建临时文件名list
			List<PathItem> list = Utils.mPathList;
			int size = list.size();
			for (int i = 0; i < size; ++i) {
				if (Thread.interrupted() || mQuitThread) break;
				String src = list.get(i).getPath();
				// A name clash at the destination gets a numbered name, e.g. photo.jpg becomes
				// photo(Copy1).jpg, so an existing item is not overwritten.
				String dest = checkDestFileName(Utils.mDestPath + "/" + new File(src).getName());
				// mDestPathList holds the destination of the top-level item being copied: it is
				// put before streamCopy and removed after it.
				Utils.mDestPathList.put(dest, dest);
				streamCopy(src, dest, mTempFileNameList); //需要释放文件流
				Utils.mDestPathList.remove(dest);
			}
			// isRunning is cleared before PERFORM_COMPLETE is posted. The copied files are then
			// sent to the media scanner on a separate thread (type 1).
			isRunning = false;
			postEventFromPerform(PERFORM_COMPLETE, Utils.OPERATION_COPY);
			mediaMounted(mTempFileNameList, 1);
		}
		});
		mCopyThread.start();
	} 
	
	private void streamCopy(String src, String dest, ArrayList<String> mTempList) {
		File f = new File(src);
		// An unreadable source is reported and skipped without touching the destination.
		if ((Utils.getAccess(f) & Utils.ACCESS_READ_ONLY) == 0) {
			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.NOT_ENOUGH_ACCESS, src);
			return;
		}
		/**
		 * 源文件是文件夹类型*/
		if (f.isDirectory()) {
			// If dest already exists as a directory, it is reused. It is reported as copied, and
			// its children follow with their own reports.
			File dirfile = new File(dest);
			if (!dirfile.exists()) {
				if (!dirfile.mkdir()) {
					postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.FAILURE, src);
					return;
				}
			}
			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.SUCCESS, new MoveItem(src, dest));
			File[] files = f.listFiles();
			// listFiles returns null on an I/O error, and the directory is then left without
			// children.
			if (files == null) return;
			int length = files.length;
			for (int i = 0; i < length; ++i) {
				f = files[i];
				if (Thread.interrupted() || mQuitThread) return;
				// Each child name also goes through checkDestFileName, which matters when dest was
				// an existing directory.
				streamCopy(f.getPath(), checkDestFileName(dest + "/" + f.getName()), mTempList);
			}
		} else if (f.isFile()) {
			// Only this file's own length is checked, against the free space at Utils.mDestPath,
			// not the whole selection.
			if (!enoughSpace(src)) {
				postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.NOT_ENOUGH_SPACE, src);
				return;
			}
			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.FAILURE, src);
			FileInputStream fin = null;
			FileOutputStream fout = null;
			try {
				// Returns before any stream is opened when external storage is unmounted, so
				// nothing needs closing.
				if (!Utils.isExternalStorageMounted()) return;
				fin = new FileInputStream(src);
				fout = new FileOutputStream(dest);
				
				// Local copies of the shared speed settings; after each write the loop compares
				// them with the statics and adapts.
				int Memory = mMemory;
				byte[] buffer = new byte[Memory];
                long SleepTime = mSleepTime;
				
				int len = -1;
				while ((len = fin.read(buffer)) != -1) {
					// Cancelling mid-file closes both streams and deletes the partial destination
					// and its cached thumbnail; no SUCCESS is reported for it.
					if (Thread.interrupted() || mQuitThread) {
						fout.flush();
						fout.close();
						fin.close();
						Utils.mAsyncLoader.deleteThumbnail(dest); //删除缓存图片
						new File(dest).delete();            //删除未写完的目地文件
						return;
					}
					fout.write(buffer, 0, len);
					// In the background, the speed setting trades throughput for load: HSPEED uses
					// 512 KiB and 50 ms per buffer, MSPEED 256 KiB and 100 ms, and LSPEED 128 KiB
					// and 150 ms. In the foreground it is 2 MiB with no pause. For example, at
					// LSPEED a 10 MiB file takes 80 buffers, so at least 12 s of sleep.
					if (isRunInBackground) {
                        switch (Utils.mRunSpeed) {
                        case Utils.HSPEED_RUNNING: mMemory = HMB; mSleepTime = 50L; break;
                        case Utils.MSPEED_RUNNING: mMemory = QMB; mSleepTime = 100L; break;
                        case Utils.LSPEED_RUNNING: mMemory = HQM; mSleepTime = 150L; break;
                        }
                    } else {
                        mMemory = MB2;
                        mSleepTime = 0;
                    }
                    if (SleepTime != mSleepTime) {
                        SleepTime = mSleepTime;
                    }
                    if (SleepTime != 0) {
                        Thread.sleep(SleepTime);
                    }
                    // The buffer is reallocated only when its size changed, and the new size takes
                    // effect from the next read.
                    if (Memory != mMemory) {
                        Memory = mMemory;
                        buffer = new byte[Memory];
                    }
				}
				
				// Reached only when the whole source has been read and written.
				fout.flush();
				fout.close();
				fin.close();
			} catch (FileNotFoundException e) {
				// fout is opened after fin, so a null fin means neither stream is open. The
				// streams that did open are closed, and an EXCEPTION report is posted.
				if (fin != null) {
					try {
						if (fout != null) fout.close();
						fin.close();
					} catch (IOException e1) {
						postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
					}
				}
				postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
				return;
			} catch (IOException e) {
				if (fin != null) {
					try {
						if (fout != null) fout.close();
						fin.close();
					} catch (IOException e1) {
						postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
					}
				}
				postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
				new File(dest).delete(); // the partly written destination
				return;
			} catch (InterruptedException e) {
				if (fin != null) {
					try {
						if (fout != null) fout.close();
						fin.close();
					} catch (IOException e1) {
						postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
					}
				}
				postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
				new File(dest).delete(); // the partly written destination
				return;
			}
			// Reached only after the whole file was written and both streams closed.
			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.SUCCESS, new MoveItem(src, dest));
			f = new File(dest);
			// Only visible regular files are queued for the media scanner.
			if (f.exists() && f.isFile() && !f.isHidden()) {
				mTempList.add(dest);
			}
		}
	}
	/**
	 * Returns false for a directory or a missing file as well as when space is short, and the
	 * comparison is strict: a 100-byte file with exactly 100 bytes free gives false.
	 */
	private boolean enoughSpace(String src) {
		File f = new File(src);
		if (f.exists() && !f.isDirectory()) {
			if (f.length() < Utils.getAvailableSpace(Utils.mDestPath)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the text after the last dot, e.g. archive.tar.gz gives gz; a name with no dot gives
	 * an empty extension.
	 */
	private String getExtensionFromName(String fileName) {
		int index = fileName.lastIndexOf('.');
		if (index >= 0) {
			return fileName.substring(index + 1);
		}
		return "";
	}
	/**
	 * Returns the path unchanged when it is free; otherwise it builds base(CopyN).ext. For
	 * example, with a.txt present: extension txt, no suffix, base a, giving a(Copy1).txt. If that
	 * also exists, it gives a(Copy2).txt. A directory dir becomes dir(Copy1).
	 */
	private String checkDestFileName(String destFileName) {
	    File f = new File(destFileName);
	    if (!f.exists()) {
	        return destFileName;
	    }
	    String extension = "";
	    String fileName = f.getName();
	    if (f.isFile()) {
	        extension = getExtensionFromName(fileName);
	    }
	    // Strips an earlier (CopyN) suffix, so a copy of a copy is numbered from the base name
	    // instead of stacking suffixes.
	    int index = fileName.lastIndexOf("(Copy");
	    if (extension.equals("")) {
	        if (index >= 0) {
	            fileName = fileName.substring(0, index);
	        }
	    } else {
	        if (index < 0) {
	            int dotIndex = fileName.lastIndexOf(extension);
	            // With an extension and no suffix, the name is cut just before the dot that
	            // precedes the extension.
	            fileName = fileName.substring(0, dotIndex - 1);
	        } else {
	            fileName = fileName.substring(0, index);
	        }
	    }
	    String newFileName = "";
	    int countToAdd = 0;
	    // Counts up from 1 until an unused name is found, so numbering fills the first gap.
	    do {
	        countToAdd++;
	        newFileName = f.getParent() + "/" + fileName + "(Copy" + countToAdd + ")" + (extension.equals("")?"":"."+extension);
	    } while ((new File(newFileName)).exists());
	    return newFileName;
	}
	
	/**
	 * 移动操作相关*/
	private boolean mMoveByCopy = false;
	/**
	 * Picks one of three outcomes before any worker starts: refuse a nested destination, ask about
	 * replacing, or move.
	 */
	private void initMove() {
		mMoveByCopy = false;
		boolean rep = false;
		List<PathItem> list = Utils.mPathList;
		int size = list.size();
		for (int i = 0; i < size; ++i) {
			if (needReplace(list.get(i).getPath())) {
				rep = true;
				break;
			}
		}
		// A different total space at the destination and the first source is taken to mean
		// different volumes, where rename cannot move files, so the move is done by copy and
		// delete. Only the first selected path is compared.
		if (size != 0) {
			mMoveByCopy = Utils.getTotalSpace(Utils.mDestPath) != Utils.getTotalSpace(list.get(0).getPath());
			Log.i(TAG, "mMoveByCopy:" + mMoveByCopy);
		}
		if (matchListPath()) {
			postEventFromPerform(PERFORM_UPDATE, Utils.SHOW_SKIP_CANCEL_DIALOG);
		} else {
			// If any top-level name already exists at the destination, nothing is moved here;
			// OPERATION_REPLACE is posted instead. performOperation later starts performMove
			// directly, without this check.
			if (rep) {
				postEventFromPerform(PERFORM_UPDATE, Utils.OPERATION_REPLACE);
			} else if (size != 0) {
				performMove();
			}
		}
	}
	
	/**
	 * True when the destination equals or lies under any selected path; appending / to both sides
	 * makes the prefix match whole path segments.
	 */
	private boolean matchListPath() {
		String dest = Utils.mDestPath;
		List<PathItem> list = Utils.mPathList;
		for (PathItem item : list) {
			String itemPath = item.getPath();
			// The operation is refused when the destination lies under a selected source, e.g.
			// moving /sdcard/a into /sdcard/a/b, but not into its sibling /sdcard/ab.
			if ((dest + "/").startsWith(itemPath + "/")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks only the top-level name under mDestPath; clashes deeper inside directories are found
	 * later by countMoveList.
	 */
	private boolean needReplace(String mPath) {
		File f1 = new File(mPath);
		File f2 = new File(Utils.mDestPath + "/" + f1.getName());
		return f2.exists();
	}
	
	private void performMove() {
		Thread mMoveThread = new Thread(new Runnable() {
	
			@Override
			public void run() {
				if (isRunning) {
					return;
				}
				isRunning = true;
				DELAY_MILLIS_2 = -1L;
				isInitialization = true;
				mCacheDeleted = false;
				ArrayList<String> mDstPosition = new ArrayList<String>(); //创建list保存源文件的目地地址
				ArrayList<String> mTempFileNameList = new ArrayList<String>(); //创建临时文件名list
				// Same-volume path: PREPARED for MOVE makes the handler run
				// calculateMoveListByThread, which builds Utils.mMoveList. The loop below iterates
				// that list, so it must wait until DELAY_MILLIS_2 shows the list is complete.
				if (!mMoveByCopy) {
					postEventFromPerform(PERFORM_PREPARED, Utils.OPERATION_MOVE);
					while (DELAY_MILLIS_2 == -1L) {
						try {
							Thread.sleep(DELAY_MILLIS_0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					List<MoveItem> movelist = Utils.mMoveList;
					for (MoveItem item : movelist) {
						if (Thread.interrupted() || mQuitThread) {
							break;
						}
						// Entries marked SHOW_MERGE are not renamed here. They are kept in
						// mMoveListTemp so deleteMoveEmptyDir can remove those source directories
						// after their contents have moved.
						if (item.show == Utils.SHOW_MERGE) {
							Utils.mMoveListTemp.add(item);
						} else {
							replace(item.sinfo.file, item.dinfo.file, mDstPosition, mTempFileNameList);
						}
					}
					// Source directories emptied by the renames are removed only after every entry
					// has been processed.
					deleteMoveEmptyDir();
					isRunning = false;
					postEventFromPerform(PERFORM_COMPLETE, Utils.OPERATION_MOVE); //move opreation
					// mDstPosition holds the old source paths, whose media entries are removed
					// (type 2); mTempFileNameList holds the new paths to scan (type 1).
					mediaMounted(mDstPosition, 2);
					mediaMounted(mTempFileNameList, 1);
				} else { //双存区间
					// Cross-volume path: progress is reported as a copy, so the free-space
					// percentage drives it.
					Utils.mDestPathList.clear(); //边移边写回此list
					try {
					    Thread.sleep(DELAY_MILLIS_1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					postEventFromPerform(PERFORM_PREPARED, Utils.OPERATION_COPY);
					while (DELAY_MILLIS_2 == -1L) {
						try {
							Thread.sleep(DELAY_MILLIS_0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					//等待PERFORM_PREPARED正常执行,顺便给文件拷贝留下n*100毫秒的余地
					try {
					    Thread.sleep(DELAY_MILLIS_1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					List<PathItem> list = Utils.mPathList;
					int size = list.size();
					for (int i = 0; i < size; ++i) {
						if (Thread.interrupted() || mQuitThread) {
							break;
						}
						String src = list.get(i).getPath(); //原始文件路径的字符串表示
						// Unlike copy, the destination name is not changed on a clash, and
						// FileOutputStream truncates an existing file, so a same-named file is
						// replaced.
						String dest = Utils.mDestPath + "/" + new File(src).getName(); //目标文件路径
						Utils.mDestPathList.put(dest, dest);
						streamReplaceCopy(src, dest, mTempFileNameList, mDstPosition); //移动文件使用流拷贝
						Utils.mDestPathList.remove(dest);
					}
					deleteMoveEmptyDir();
					isRunning = false;
					postEventFromPerform(PERFORM_COMPLETE, Utils.OPERATION_COPY); //move by copy opreation, reported as a copy
					mediaMounted(mDstPosition, 2);
					mediaMounted(mTempFileNameList, 1);
				}
				// Both flags are cleared after completion has been posted, ready for the next run.
				mMoveByCopy = false;
				mCacheDeleted = false;
			}
		});
		mMoveThread.start();
	} 
	
	/**
	 * Copies src to dest the way streamCopy does, then deletes each source file whose copy
	 * finished. Directories are queued in mMoveListTemp as SHOW_MERGE, so deleteMoveEmptyDir can
	 * remove them once they are empty.
	 */
	private void streamReplaceCopy(String src, String dest, ArrayList<String> mTempList, ArrayList<String> mDstList) {
		File f = new File(src);
		if ((Utils.getAccess(f) & Utils.ACCESS_READ_ONLY) == 0) {
			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.NOT_ENOUGH_ACCESS, src);
			return;
		}
		if (f.isDirectory()) {
			File dirfile = new File(dest);
			if (!dirfile.exists()) {
				if (!dirfile.mkdir()) {
					postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.FAILURE, src);
					return;
				}
			}
			// Recorded before the children are copied; a directory whose children fail to copy
			// still holds files, so the later delete of it fails and it stays.
			Utils.mMoveListTemp.add(new MoveItem(f, dirfile, Utils.SHOW_MERGE));
			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.SUCCESS, new MoveItem(src, dest));
			File[] files = f.listFiles();
			if (files == null) return;
			int length = files.length;
			for (int i = 0; i < length; ++i) {
				f = files[i];
				if (Thread.interrupted() || mQuitThread) return;
				streamReplaceCopy(f.getPath(), dest + "/" + f.getName(), mTempList, mDstList);
			}
		} else if (f.isFile()) {
			if (!enoughSpace(src)) {
				postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.NOT_ENOUGH_SPACE, src);
				return;
			}
			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.FAILURE, src);
			FileInputStream fin = null;
			FileOutputStream fout = null;
			boolean copied = false;
			try {
				if (!Utils.isExternalStorageMounted()) return;
				fin = new FileInputStream(src);
				fout = new FileOutputStream(dest);

				int Memory = mMemory;
				byte[] buffer = new byte[Memory];
                long SleepTime = mSleepTime;
				
				int len = -1;
				while ((len = fin.read(buffer)) != -1) {
					if (Thread.interrupted() || mQuitThread) {
						fout.flush();
						fout.close();
						fin.close();
						Utils.mAsyncLoader.deleteThumbnail(dest); //删除缓存图片
						new File(dest).delete();            //删除未写完的目地文件
						return;
					}
					fout.write(buffer, 0, len);
					if (isRunInBackground) {
                        switch (Utils.mRunSpeed) {
                        case Utils.HSPEED_RUNNING: mMemory = HMB; mSleepTime = 50L; break;
                        case Utils.MSPEED_RUNNING: mMemory = QMB; mSleepTime = 100L; break;
                        case Utils.LSPEED_RUNNING: mMemory = HQM; mSleepTime = 150L; break;
                        }
                    } else {
                        mMemory = MB2;
                        mSleepTime = 0L;
                    }
                    if (SleepTime != mSleepTime) {
                        SleepTime = mSleepTime;
                    }
                    if (SleepTime != 0) {
                        Thread.sleep(SleepTime);
                    }
                    if (Memory != mMemory) {
                        Memory = mMemory;
                        buffer = new byte[Memory];
                    }
				}
				fout.flush();
				fout.close();
				fin.close();
				copied = true; //拷贝成功
			} catch (FileNotFoundException e) {
				if (fin != null) {
					try {
						if (fout != null) fout.close();
						fin.close();
					} catch (IOException e1) {
						postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
					}
				}
				postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
				return;
			} catch (IOException e) {
				if (fin != null) {
					try {
						if (fout != null) fout.close();
						fin.close();
					} catch (IOException e1) {
						postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
					}
				}
				postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
				new File(dest).delete(); // the partly written destination
				return;
			} catch (InterruptedException e) {
				if (fin != null) {
					try {
						if (fout != null) fout.close();
						fin.close();
					} catch (IOException e1) {
						postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
					}
				}
				postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, src);
				new File(dest).delete(); // the partly written destination
				return;
			}
			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.SUCCESS, new MoveItem(src, dest));
			File dfile = new File(dest);
			// The source is deleted only when the copy completed and the destination exists; on
			// failure or cancel the method has already returned and the source stays.
			if (copied && dfile.exists()) {
				if (!f.isHidden()) {
					// Visible source paths go to mDstList, so their media entries are removed
					// after the run.
					mDstList.add(src);
				}
				Utils.mAsyncLoader.deleteThumbnail(f.getPath()); //delete cache picture
				f.delete();
				if (!mCacheDeleted && src.contains("com.obvilor.myfiles")) {
					mCacheDeleted = true; //decide to delete cache
				}
			}
			if (dfile.exists() && dfile.isFile() && !dfile.isHidden()) {
				mTempList.add(dest);
			}
		}
	}
	
	/**
	 * replace (src->dest), clear the dest
	 * @param src file
	 * @param dest file
	 */
	private void replace(File src, File dest, ArrayList<String> mDstList, ArrayList<String> mTempList) {
		if (dest.getPath().equals(src.getPath())) {
			return;
		} // We can't replace the file which has the same absolute path to src
		// Renames in two steps through a unique temporary name beside dest, suffixed with the
		// current time in ms, so the source is moved out before an old file at dest is deleted.
		File mtempFile = new File(dest.getParentFile(), dest.getName() + "_" + System.currentTimeMillis());
		ArrayList<String> mPathList = new ArrayList<String>();
		// Child paths are listed before the rename, while they still exist under src; they become
		// the media entries to remove.
		Utils.getChildrenList(src, mPathList);
		FileInfo sinfo = new FileInfo(src, src.isDirectory()); //记录原始文件信息
		String srcpath = src.getPath();
		boolean srcdone = src.renameTo(mtempFile); // srcdone = true: file(src) has been moved
		if (srcdone) {
			Utils.mAsyncLoader.deleteThumbnail(srcpath); // delete cache picture
			if (!mCacheDeleted && srcpath.contains("com.obvilor.myfiles")) {
				mCacheDeleted = true; //set src to cache picture
			}
			for (String mPullPath : mPathList) {
				if (!mCacheDeleted && mPullPath.contains("com.obvilor.myfiles")) {
					mCacheDeleted = true; //foldor => set src to cache picture
					break;
				}
			}
			// Only a file at dest is deleted; a directory there is left to renameTo.
			if (dest.isFile()) {
				Utils.mAsyncLoader.deleteThumbnail(dest.getPath());
				dest.delete();
			}
			boolean done = mtempFile.renameTo(dest); //replace file, name: src - dest
			if (done) {
				// After success, the old paths go to mDstList for media removal, and the new tree
				// is listed into mTempList for scanning.
				mDstList.addAll(mPathList);
				FileInfo dinfo = new FileInfo(dest, dest.isDirectory()); //记录目标位置信息
				postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_MOVE, Utils.SUCCESS, new MoveItem(sinfo, dinfo)); //移动成功
				Utils.getChildrenList(dest, mTempList);
			}
		}
	}
	
	/**
	 * File.equals compares abstract paths, so a match needs the same path form as the entries in
	 * mMoveListTemp.
	 */
	private boolean matchReplacedFile(File file) {
		List<MoveItem> list = Utils.mMoveListTemp;
		for (MoveItem item : list) {
			File sFile = item.sinfo.file;
			if (sFile.equals(file)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only directories listed in mMoveListTemp, children first. File.delete fails on a
	 * non-empty directory, so a directory still holding skipped or failed files stays, and nothing
	 * unlisted is deleted.
	 */
	private void deleteAll(File f) {
		if (f.exists()) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (files != null) {
					int length = files.length;
					for (int i = 0; i < length; ++i) {
						if (matchReplacedFile(files[i])) {
							deleteAll(files[i]);
						}
					}
				}
			}
			if (matchReplacedFile(f)) {
				String ffpath = f.getPath();
				if (f.isDirectory() && f.delete()) {
					Utils.mAsyncLoader.deleteThumbnail(ffpath);
					if (!mCacheDeleted && ffpath.contains("com.obvilor.myfiles")) {
						mCacheDeleted = true;
					}
					// Reported as a DELETE with INVALID, which the handler shows but does not add
					// to mRecorder.
					postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_DELETE, Utils.INVALID, new FileInfo(f, true));
				}
			}
		}
	}
	
	/**
	 * Nested directories can be reached both from a parent entry and from their own; a later visit
	 * finds them gone and does nothing.
	 */
	private void deleteMoveEmptyDir() {
		for (MoveItem item : Utils.mMoveListTemp) {
			deleteAll(item.sinfo.file);
		}
	}
	
    /**
	 * 删除操作相关*/
	private void performDelete() {
		
		Thread mDeleteThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (isRunning) {
					return;
				}
				isRunning = true;
				DELAY_MILLIS_2 = -1L;
				isInitialization = true;
				mCacheDeleted = false;
				Utils.mDestPathList.clear();
				postEventFromPerform(PERFORM_PREPARED, Utils.OPERATION_DELETE);
				// Deletion starts only after the handler's sizing thread has counted every entry
				// into Utils.mDeleteLength, the denominator of the delete percentage.
				while (DELAY_MILLIS_2 == -1L) {
					try {
						Thread.sleep(DELAY_MILLIS_0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				List<PathItem> list1 = Utils.mPathList;
				int size = list1.size();
				// All selected paths are registered in mDestPathList before any of them is
				// deleted.
				for (int i = 0; i < size; ++i) {
					if (Thread.interrupted() || mQuitThread) {
						break;
					}
					String src = list1.get(i).getPath();
					Utils.mDestPathList.put(src, src);
				}
				ArrayList<String> mTempFileNameList = new ArrayList<String>(); //创建临时文件名list
				for (int i = 0; i < size; ++i) {
					if (Thread.interrupted() || mQuitThread) {
						break;
					}
					String path = list1.get(i).getPath();
					delete(new File(path), mTempFileNameList);
				}
				isRunning = false;
				mCacheDeleted = false;
				postEventFromPerform(PERFORM_COMPLETE, Utils.OPERATION_DELETE);
				mediaMounted(mTempFileNameList, 2);
			}
		});
		mDeleteThread.start();
	}
	/**
	 * Deletes depth-first, children before their directory, because File.delete removes only empty
	 * directories. A cancel between children leaves the remaining ones and the parent in place.
	 */
	private void delete(File file, ArrayList<String> tempList) {
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					int length = files.length;
					for (int i = 0; i < length; ++i) {
						if (Thread.interrupted() || mQuitThread) return;
						delete(files[i], tempList);
					}
				}
			}
			if (Thread.interrupted() || mQuitThread) return;
			String src = file.getPath();
			boolean hidden = file.isHidden();
			// Read before the delete, because isDirectory reports false once the path is gone.
			boolean dorf = file.isDirectory();
			boolean done = file.delete();
			if (done && !mCacheDeleted && src.contains("com.obvilor.myfiles")) {
				mCacheDeleted = true;
			}
			if (done) {
				Utils.mAsyncLoader.deleteThumbnail(src);
			}
			// Delete records its own entry in mRecorder, and the handler skips delete entries, so
			// each deleted path is counted once for getDeletePercentage.
			Utils.mRecorder.add(new PathItem(src, Utils.OPERATION_DELETE, done ? Utils.SUCCESS : Utils.FAILURE));
			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_DELETE, done ? Utils.SUCCESS : Utils.FAILURE, new FileInfo(file, dorf));
			// Only visible regular files are passed on for removal from the media store.
			if (done && !dorf && !hidden) {
				tempList.add(src);
			}
		}
	}
	
	/**
	 * 查看详细,统计本地文件数目,文件夹数目,文件大小
	 */
	private void performDetails() {
		Thread mCalculationThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (this) {
					if (Utils.mPathList.size() == 0) {
						return;
					}
					postEventFromPerform(PERFORM_PREPARED, Utils.OPERATION_DETAILS);
					Utils.mDetailsItem.reset();
					// Only the last selected path is measured; the result accumulates in
					// Utils.mDetailsItem, which was reset just before.
					calcSize(new File(Utils.mPathList.get(Utils.mPathList.size() - 1).getPath()));
					postEventFromPerform(PERFORM_COMPLETE, Utils.OPERATION_DETAILS);
				}
			}
		});
		mCalculationThread.start();
	}
	
	/**
	 * Counts each directory, including the one passed in, as a folder and each non-directory as a
	 * file, adding file lengths to size. On stop it resets the totals so no partial count remains.
	 * Example: a folder holding files of 3 and 5 bytes gives folder 1, file 2, size 8.
	 */
	public static void calcSize(File file) {
		if (file == null) {
			return;
		}
		if (file.isDirectory()) {
			++Utils.mDetailsItem.folder;
			File[] files = file.listFiles();
			if (files != null) {
				int length = files.length;
				for (int i = 0; i < length; ++i) {
					if (Thread.interrupted() || mQuitThread) {
						Utils.mDetailsItem.reset();
						return;
					}
					calcSize(files[i]);
				}
			}
		} else {
			if (Thread.interrupted() || mQuitThread) {
				Utils.mDetailsItem.reset();
				return;
			}
			++Utils.mDetailsItem.file;
			Utils.mDetailsItem.size += file.length();
		}
	}
	
	/**
	 * 统计一次待操作文件长度(从选中文件夹开始统计所有文件以及文件夹的数量)
	 */
	private void calculateSizeByThread() {
		Thread mCalculationThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Started by the handler's first PREPARED pass for copy; the worker waits for its
				// DELAY_MILLIS_2 write before copying.
				long startTime = System.currentTimeMillis();
				List<PathItem> list = Utils.mPathList;
				int size = list.size();
				Utils.mDetailsItem.reset();
				for (int i = 0; i < size; ++i) {
					if (Thread.interrupted() || mQuitThread) {
						break;
					}
					calcSize(new File(list.get(i).getPath()));
				}
				// Writing any value other than -1 ends the wait in both the worker and the
				// handler.
				DELAY_MILLIS_2 = System.currentTimeMillis() - startTime;
				// larger totals refresh the copy progress less often
				if (Utils.mDetailsItem.size > MB50) {
					// For example, a 30 MiB total falls in the MB20 band, so copy progress is
					// refreshed every 500 ms.
					DELAY_MILLIS_3 = 1000L;
				} else if (Utils.mDetailsItem.size > MB20) {
					DELAY_MILLIS_3 = 500L;
				} else if (Utils.mDetailsItem.size > MB10) {
					DELAY_MILLIS_3 = 300L;
				} else if (Utils.mDetailsItem.size > MB5) {
					DELAY_MILLIS_3 = 200L;
				} else {
					DELAY_MILLIS_3 = 100L;
				}
			}
			
		});
		mCalculationThread.start();
	}
	
	private long mStartSpace;
	/**
	 * Free space is sampled when sizing starts on the handler thread, while the worker is still
	 * waiting and has written nothing.
	 */
	private void copyPercentagePrepared() {
		calculateSizeByThread();
		mStartSpace = Utils.getAvailableSpace(Utils.mDestPath);
	}
	
	/**
	 * Progress is the change in free space at the destination over the total bytes, capped at 100.
	 * For example, 200 MiB to copy with free space down by 50 MiB gives 25. Math.abs counts a rise
	 * in free space the same as a drop, and a total of 0 gives 0.
	 */
	private int getCopyPercentage() {
		long now = Utils.getAvailableSpace(Utils.mDestPath);
		long increase = Math.abs(mStartSpace - now);
		long total = Utils.mDetailsItem.size;
		if (total != 0) {
			int percentage = (int)(increase * 100 / total);
			if (percentage > 100) {
				return 100;
			}
			return percentage;
		} else {
			return 0;
		}
	}
	
	/**
	 * 统计移动列表(主要指一次移动几十个文件夹的情况)
	 * @param src
	 */
	private void countMoveList(String src) {
		// Adds the planned move entries for one selected path to Utils.mMoveList: a plain entry
		// when nothing exists at the destination, SHOW_REPLACE when a file is there, and a merge
		// walk when a directory is there.
		File sfile = new File(src);
		File dfile = new File(Utils.mDestPath + "/" + sfile.getName());
		String dpath = dfile.getPath(); //获取目标路径(包含源文件名)
		Utils.mDestPathList.put(dpath, dpath);
		if (dfile.exists()) {
			if (dfile.isDirectory()) {
				if (Thread.interrupted() || mQuitThread) {
					return;
				}
				traversalDirectory(sfile, dfile); //递归移动文件
			} else {
				// The third argument marks the entry: SHOW_REPLACE for an existing file at the
				// destination, and SHOW_MERGE, in traversalDirectory, for a directory that is
				// merged into an existing one.
				Utils.mMoveList.add(new MoveItem(sfile, dfile, Utils.SHOW_REPLACE));
			}
		} else {
			Utils.mMoveList.add(new MoveItem(sfile, dfile));
		}
	}
	
	/**
	 * Example: moving /a/pics, which holds x.jpg and y.jpg, to /b where /b/pics holds x.jpg gives
	 * pics as MERGE, x.jpg as REPLACE and y.jpg as plain. performMove renames the two files and
	 * later removes the emptied /a/pics.
	 */
	private void traversalDirectory(File file, File destDir) {
		Utils.mMoveList.add(new MoveItem(file, destDir, Utils.SHOW_MERGE));
		File[] files = file.listFiles();
		if (files != null) {
			for (File srcfile : files) {
				File dfile = new File(destDir.getPath() + "/" + srcfile.getName());
				if (dfile.exists()) {
					if (srcfile.isDirectory()) {
						if (Thread.interrupted() || mQuitThread) {
							return;
						}
						traversalDirectory(srcfile, dfile);
					} else {
						Utils.mMoveList.add(new MoveItem(srcfile, dfile, Utils.SHOW_REPLACE)); //重复文件
					}
				} else {
					Utils.mMoveList.add(new MoveItem(srcfile, dfile)); //普通文件
				}
			}
		}
	}
	
	/**
	 * 统计一次待操作文件长度(从选中文件夹开始统计所有文件以及文件夹的数量)
	 */
	private void calculateMoveListByThread() {
		Thread mCalculationThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Both move lists are rebuilt for each run, so entries from the last move do not
				// carry into this one.
				Utils.mMoveList.clear(); //统计移动列表
				Utils.mMoveListTemp.clear();
				Utils.mDestPathList.clear(); //边移边写回此list
				long startTime = System.currentTimeMillis();
				List<PathItem> list = Utils.mPathList;
				int size = list.size();
				for (int i = 0; i < size; ++i) {
					if (Thread.interrupted() || mQuitThread) {
						break;
					}
					String src = list.get(i).getPath();
					// Source paths are put here, and countMoveList adds their destination paths.
					Utils.mDestPathList.put(src, src);
					countMoveList(src);
				}
				DELAY_MILLIS_2 = System.currentTimeMillis() - startTime;
			}
		});
		mCalculationThread.start();
	}
	
	private void movePercentagePrepared() {
		calculateMoveListByThread();
	}
	
	/**
	 * Returns recorded reports over planned entries, capped at 100; for example, 40 records
	 * against 80 entries gives 50.
	 */
	private int getMovePercentage() {
		int size = Utils.mMoveList.size(); //待移动条目数
		if (size != 0) {
			int completed = Utils.mRecorder.size();
			int percentage = completed * 100 / size;
			if (percentage > 100) {
				return 100;
			}
			return percentage;
		} else {
			return 0;
		}
	}
	/**
	 * 统计删除列表
	 */
	private void calculateDeleteListByThread() {
		Thread mCalculationThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Utils.mDeleteLength = 0;
				long startTime = System.currentTimeMillis();
				List<PathItem> list = Utils.mPathList;
				int size = list.size();
				for (int i = 0; i < size; ++i) {
					if (Thread.interrupted() || mQuitThread) {
						break;
					}
					String src = list.get(i).getPath();
					calcDeleteLength(new File(src));
				}
				DELAY_MILLIS_2 = System.currentTimeMillis() - startTime;
			}
			
		});
		mCalculationThread.start();
	}
	
	/**
	 * Counts every path once, the root and each file and directory under it; for example, a folder
	 * holding 3 files adds 4 to Utils.mDeleteLength.
	 */
	public static void calcDeleteLength(File file) {
		if (file == null) {
			return;
		}
		++Utils.mDeleteLength;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				int size = children.length;
				for (int i = 0; i < size; ++i) {
					if (Thread.interrupted() || mQuitThread) {
						return;
					}
					calcDeleteLength(children[i]);
				}
			}
		}
	}
	
	private void deletePercentagePrepared() {
		calculateDeleteListByThread();
	}
	
	/**
	 * delete adds one mRecorder entry per attempted path, so 4 counted entries with 2 attempted
	 * give 50.
	 */
	private int getDeletePercentage() {
		if (Utils.mDeleteLength != 0) {
			int done = Utils.mRecorder.size();
			int percentage = done * 100 / Utils.mDeleteLength;
			if (percentage > 100) {
				return 100;
			}
			return percentage;
		} else {
			return 0;
		}
	}
	private ContentResolver mContentResolver = null;
	/**
	 * Type 2 drops a removed file's thumbnail and its MediaStore row, matched by the _data path in
	 * the table chosen from the file type. Type 1 asks the media scanner to index the file. Errors
	 * are ignored so one failure does not stop the batch.
	 */
	public void mediaMounted(String path, int type) {
		if (type == 2) {
			try {
				Utils.mAsyncLoader.deleteThumbnail(path);
				if (MediaFile.isImageFileType(path)) {
					mContentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
				} else if (MediaFile.isAudioFileType(path)) {
					mContentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
				} else if (MediaFile.isVideoFileType(path)) {
					mContentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
				}
			} catch (Exception e) {}
		} else if (type == 1) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(path)));
			sendBroadcast(intent);
		}
	}
	/**
	 * Runs the batch off the handler thread. PERFORM_LOADING 1 is posted before each path and 2
	 * once at the end, which the handler turns into Utils.startScanMedia and stopScanMedia; an
	 * empty list posts only the stop.
	 */
	public void mediaMounted(final ArrayList<String> files, final int type) {
		Thread mMountedThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				for (String path : files) {
					postEventFromPerform(PERFORM_LOADING, 1);
					mediaMounted(path, type);
				}
				postEventFromPerform(PERFORM_LOADING, 2);
			}
		});
		mMountedThread.start();
	}
	/**
	 * 进行准备工作
	 */
	private void preparedCallbackInfo() {
		// Run by the handler on the first PREPARED pass: clears the quit flag, returns the run to
		// the foreground, and shows 0% with the initial message.
		mNotied = false;
		mQuitThread = false;
		mCacheDeleted = false;
		isRunInBackground = false;
		mProgressDialogMessage = getResources().getString(R.string.alert_dialog_progress_init_message);
		mProgressDialogPercentage = 0;
	}
	private void completeCallbackInfo() {
		// Shared end-of-run reset, also used when storage state changes. It restores full-speed
		// copying, sets mQuitThread so any loop still running stops, and clears the Utils list
		// caches. Because isRunInBackground is now false, it also cancels the notification.
		mMemory = MB2;
		mSleepTime = 0L;
		mNotied = false;
		mQuitThread = true;
		isRunInBackground = false;
		Utils.clearListCache();
		updateNotification();
	}
	/**
	 * True once an indeterminate notification has been shown while sizing runs, so it is not
	 * posted again; the handler clears it when progress updates begin.
	 */
	private boolean mNotied = false;
	/**
	 * While true, updateNotification shows progress in the status bar and the copy loops use the
	 * throttled speeds.
	 */
	public static boolean isRunInBackground = false;
	public static boolean mWindowInUse = false;
	public static boolean mMountedInService = false;
	/**
	 * Builds a fresh ongoing notification with the current percentage on each call. While sizing
	 * still runs, it shows an indeterminate bar once and sets mNotied. Outside background mode it
	 * cancels the notification.
	 */
	public void updateNotification() {
		if (isRunInBackground) {
		    if (!mNotied) {
		        Notification n = new Notification();
		        n.icon = android.R.drawable.stat_sys_download;
		        n.flags |= Notification.FLAG_ONGOING_EVENT;
		        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_bar_run_in_background_progress_bar);
		        contentView.setTextViewText(R.id.rib_progress_percentage, mProgressDialogPercentage + "%");
		        boolean indeterminate = false;
		        if (DELAY_MILLIS_2 == -1L) {
		        	mNotied = true;
		        	indeterminate = true;
		        }
		        contentView.setProgressBar(R.id.rib_progress_bar, Utils.MAX_PROGRESS, mProgressDialogPercentage, indeterminate);
		        n.contentView = contentView;
		        // the PendingIntent to launch our activity if the user selects this notification
		        Intent mIntent = new Intent(this, MyFiles.class);
                mIntent.putExtra("dialogshow", true);
		        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mIntent, 0);
		        n.contentIntent = contentIntent;
		        mNotificationManager.notify(NotificationId, n);
		    }
		} else {
		    mNotificationManager.cancel(NotificationId);
		}
	}
	
	private EventHandler mEventHandler;
	/**
	 * Runs on the looper chosen in Initialization and serializes every state change of a run:
	 * preparation, periodic progress, per-item reports, completion and media-scan state.
	 */
	private class EventHandler extends Handler {
		
		UtilsService mUtilsService;
		
		public EventHandler(UtilsService utilsService, Looper looper) {
			super(looper);
			mUtilsService = utilsService;
		}
		
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case PERFORM_PREPARED:
				mUtilsService.updateNotification(); //首次绘制通知栏
				switch (message.arg1) {
				case Utils.OPERATION_MOVE:
					// While sizing runs, this message re-posts itself every 100 ms. Only the first
					// pass, with isInitialization still true, starts the sizing thread and falls
					// through to preparedCallbackInfo; later passes return early. Once
					// DELAY_MILLIS_2 is no longer -1, the loop hands over to the periodic
					// UPDATE_MOVE_PROGRESS_PERCENTAGE.
					if (DELAY_MILLIS_2 == -1L) {
						Message mMessage = mEventHandler.obtainMessage(PERFORM_PREPARED, Utils.OPERATION_MOVE, -1, null);
		                mEventHandler.sendMessageDelayed(mMessage, DELAY_MILLIS_0);
		                if (!isInitialization) {
		                	return;
		                }
		                isInitialization = false;
						mUtilsService.movePercentagePrepared();
					} else {
						mNotied = false;
						postEventFromPerform(PERFORM_UPDATE, Utils.UPDATE_MOVE_PROGRESS_PERCENTAGE);
						return;
					}
					break;
				case Utils.OPERATION_COPY:
					// Same handshake as move: the first pass starts sizing and records
					// mStartSpace, and later passes switch to the copy progress loop.
					if (DELAY_MILLIS_2 == -1L) {
						Message mMessage = mEventHandler.obtainMessage(PERFORM_PREPARED, Utils.OPERATION_COPY, -1, null);
						mEventHandler.sendMessageDelayed(mMessage, DELAY_MILLIS_0);
						if (!isInitialization) {
							return;
						}
						isInitialization = false;
						mUtilsService.copyPercentagePrepared();
					} else {
						mNotied = false;
						postEventFromPerform(PERFORM_UPDATE, Utils.UPDATE_COPY_PROGRESS_PERCENTAGE);
						return;
					}
					break;
				case Utils.OPERATION_DELETE:
					if (DELAY_MILLIS_2 == -1L) {
						Message mMessage = mEventHandler.obtainMessage(PERFORM_PREPARED, Utils.OPERATION_DELETE, -1, null);
						mEventHandler.sendMessageDelayed(mMessage, DELAY_MILLIS_0);
						if (!isInitialization) {
							return;
						}
						isInitialization = false;
						mUtilsService.deletePercentagePrepared();
					} else {
						mNotied = false;
						postEventFromPerform(PERFORM_UPDATE, Utils.UPDATE_DELETE_PROGRESS_PERCENTAGE);
						return;
					}
					break;
				// Details shows no percentage; its update only re-posts itself every 250 ms until
				// PERFORM_COMPLETE clears it.
				case Utils.OPERATION_DETAILS: postEventFromPerform(PERFORM_UPDATE, Utils.UPDATE_DETAILS_DIALOG); break;
				}
				// Reached on the first PREPARED pass of move, copy and delete, and on the single
				// pass for details; later passes return earlier, so the reset happens once per
				// run.
				mUtilsService.preparedCallbackInfo();
				Utils.callbackPrepared(message.arg1);
				break;
			case PERFORM_COMPLETE:
				switch (message.arg1) {
				case Utils.OPERATION_DETAILS:
				case Utils.OPERATION_MOVE:
				case Utils.OPERATION_COPY:
				case Utils.OPERATION_DELETE:
					// Removes every pending message of this handler, which ends the self-reposting
					// PREPARED and UPDATE loops.
					mEventHandler.removeCallbacksAndMessages(null); //停止已执行完成操作的定时进度查看
					break;
				}
				mUtilsService.completeCallbackInfo();
				Utils.callbackCompletion(message.arg1);
				
				// stopSelf lets the service be destroyed, which unregisters the receiver and
				// releases the wake lock in onDestroy.
				UtilsService.this.stopSelf(); //启动服务后自动关闭服务
				
				break;
			case PERFORM_UPDATE:
				switch (message.arg1) {
				case Utils.UPDATE_COPY_PROGRESS_PERCENTAGE:
					// Copy refreshes at DELAY_MILLIS_3, 100 to 1000 ms depending on total size;
					// delete, move and details refresh every 250 ms.
					mProgressDialogPercentage = mUtilsService.getCopyPercentage();
					Message mMessage = mEventHandler.obtainMessage(PERFORM_UPDATE, Utils.UPDATE_COPY_PROGRESS_PERCENTAGE, -1, null);
					mEventHandler.sendMessageDelayed(mMessage, DELAY_MILLIS_3);
					break;
				case Utils.UPDATE_DETAILS_DIALOG:
					Message smMessage = mEventHandler.obtainMessage(PERFORM_UPDATE, Utils.UPDATE_DETAILS_DIALOG, -1, null);
					mEventHandler.sendMessageDelayed(smMessage, DELAY_MILLIS_1);
					break;
				case Utils.UPDATE_DELETE_PROGRESS_PERCENTAGE:
					mProgressDialogPercentage = mUtilsService.getDeletePercentage();
					Message mMessage2 = mEventHandler.obtainMessage(PERFORM_UPDATE, Utils.UPDATE_DELETE_PROGRESS_PERCENTAGE, -1, null);
					mEventHandler.sendMessageDelayed(mMessage2, DELAY_MILLIS_1);
					break;
				case Utils.UPDATE_MOVE_PROGRESS_PERCENTAGE:
					mProgressDialogPercentage = mUtilsService.getMovePercentage();
					Message mMessage3 = mEventHandler.obtainMessage(PERFORM_UPDATE, Utils.UPDATE_MOVE_PROGRESS_PERCENTAGE, -1, null);
					mEventHandler.sendMessageDelayed(mMessage3, DELAY_MILLIS_1);
					break;
				}
				// Update codes with no case above, such as SHOW_SKIP_CANCEL_DIALOG and
				// OPERATION_REPLACE, are passed on once and not repeated.
				mUtilsService.updateNotification();
				Utils.callbackUpdate(message.arg1);
				break;
			case PERFORM_REPORT_RECORDER:
				// The progress text comes from the report object: a MoveItem gives its source
				// path, a FileInfo its file, and anything else, such as a plain path string, its
				// toString.
				if (message.obj instanceof MoveItem) {
					mProgressDialogMessage = ((MoveItem)message.obj).sinfo.file.getPath();
				} else if (message.obj instanceof FileInfo) {
					mProgressDialogMessage = ((FileInfo)message.obj).file.toString();
				} else {
					mProgressDialogMessage = message.obj.toString();
				}
				// Delete entries come from delete and deleteAll and are not recorded here.
				if (message.arg1 != Utils.OPERATION_DELETE) {
					Utils.mRecorder.add(new PathItem(
							mProgressDialogMessage, message.arg1, message.arg2));
				}
				Utils.callbackReport(message.arg1, message.arg2, message.obj);
				break;
			case PERFORM_SCANING:
				mUtilsService.mediaMounted(message.obj.toString(), message.arg1);
				break;
			case PERFORM_LOADING:
				if (message.arg1 == 1) {
					Utils.startScanMedia();
				} else if (message.arg1 == 2){
					Utils.stopScanMedia();
				}
				break;
			}
		}
	}
	
	private void postEventFromPerform(int what, int arg1) {
		postEventFromPerform(what, arg1, -1, null);
	}
	/**
	 * Every message goes through here and is dropped while mEventHandler is null; the two-argument
	 * form sets arg2 to -1 and obj to null.
	 */
	private void postEventFromPerform(int what, int arg1, int arg2, Object obj) {
		if (mEventHandler != null) {
			Message mMessage = mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mEventHandler.sendMessage(mMessage);
		}
	}
	
	private void removePostEventMessages() {
		if (mEventHandler != null) {
			mEventHandler.removeCallbacksAndMessages(null);
		}
	}
	
	private void println(int arg) {}
}
