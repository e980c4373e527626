/*
 * Loads file thumbnails off the calling thread and caches them in memory. loadBitmap answers from
 * a map keyed by file path when it can; otherwise it stores the path with a null value as a
 * pending marker and queues a task on a four-thread pool. The task decodes an APK icon, an image
 * or a video frame, stores the result and posts it through a Handler to the caller's
 * BitmapCallback. A linked list of paths keeps recency order and drives eviction of the oldest
 * entry, while deleteThumbnail and shutdown remove and recycle cached bitmaps. Every read or write
 * of the map and the list happens under the map's lock.
 */
package com.obvilor.myfiles.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.FileItem;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncLoader {
	public static  int DEFAULT_THUMBNAIL_WIDTH = 128;
	/**
	 * Computed once when the class loads, as 128 * 3 / 4 = 96; assigning a new width later leaves
	 * this height unchanged.
	 */
	public static  int DEFAULT_THUMBNAIL_HEIGHT = DEFAULT_THUMBNAIL_WIDTH * 3 / 4;
	/**
	 * Eviction starts when the recency list holds more than this many paths, and each new request
	 * removes one oldest path, so the list settles at 257 entries.
	 */
	private static final int ThumbsRunnableMax = 256;
	private final static BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Four fixed threads over an unbounded queue, so requests beyond four wait in the queue
	 * instead of being rejected.
	 */
	private final static ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, queue);

	
	/**
	 * Static, so shared by every AsyncLoader instance; a key mapped to null means a load is queued
	 * or running, and a non-null value is the finished thumbnail.
	 */
	private final static HashMap<String, Bitmap> mThumbsRunnable = new HashMap<String, Bitmap>();
	/**
	 * Paths ordered from least to most recently requested; this list belongs to one instance,
	 * while the map above is static.
	 */
	private LinkedList<String> mThumbsQueue=new LinkedList<String>();
	
	/*
	 * use for load thumbnail async
	 * if return null,will return the result when the thumbnail is ready by callback.bitmapLoaded
	 * */
	public Bitmap loadBitmap(final Context context, final FileItem item, final BitmapCallback callback) {
		// Without a callback there is nowhere to deliver an asynchronous result, so nothing is
		// cached or queued.
		if(callback == null) {
			return null;
		}
		synchronized (mThumbsRunnable) {
			// A present key ends the call here: a finished bitmap moves to the list's tail as most
			// recent, while a null pending marker returns null and starts no new task, so only the
			// first caller's callback hears of that load.
			if (mThumbsRunnable.containsKey(item._path)) {
				Bitmap bitmap = mThumbsRunnable.get(item._path);
				if(bitmap != null) {
					if(bitmap.isRecycled() != true) {
						mThumbsQueue.remove(item._path);
						mThumbsQueue.add(item._path);
					} else {
						// A recycled bitmap is dropped from both structures and null is returned
						// without starting a load; the next request for this path queues a fresh
						// one.
						mThumbsQueue.remove(item._path);
						mThumbsRunnable.remove(item._path);
						bitmap = null;
					}
				}
				return bitmap;
			}
			 
			
			// Example: with 257 paths listed, the oldest is removed and its bitmap recycled, then
			// adding the new path brings the count back to 257.
			if (mThumbsQueue.size() > ThumbsRunnableMax) {
			    final String oldpath = mThumbsQueue.removeFirst();
				if (oldpath != null) {
					Bitmap oldBitmap = mThumbsRunnable.remove(oldpath);
					if (oldBitmap != null && !oldBitmap.isRecycled()) {
						oldBitmap.recycle();
					}
				}
			} 
			
			// The null value marks the path as pending, so later requests for it before the load
			// finishes do not queue duplicate tasks.
			mThumbsRunnable.put(item._path, null);
			mThumbsQueue.add(item._path);
		}
		// Created on the calling thread, so messages are handled on that thread's Looper;
		// loadBitmap must be called on a thread that has one, such as the main thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Bitmap bitmap = (Bitmap) message.obj;
				// The bitmap is checked again at delivery because eviction, deletion or shutdown
				// may have recycled it after it was posted.
				if (callback != null && bitmap != null && bitmap.isRecycled() != true) {
					callback.bitmapLoaded(item._path, bitmap);
				}
			}
		};
		
		final Runnable run = new Runnable() {
			public void run() {
				// Decodes outside the lock. If another task already stored a bitmap for this path,
				// it is reused.
				Bitmap bitmap;
				synchronized (mThumbsRunnable) {
					bitmap = mThumbsRunnable.get(item._path);
				}
				if (bitmap != null && bitmap.isRecycled() != true) {
					Message message = handler.obtainMessage(0, bitmap);
					handler.sendMessage(message);
				}
				else{
				// Only APKs, and images or videos under Utils.LONG_SDCARD_PATH with a known MIME
				// type, are decoded; any other file gets no decode here.
				if(item.extension.equals("apk"))
					bitmap = getApkThumbnail(context, item._path);
				else if(item.mimetype != null && item._path.startsWith(Utils.LONG_SDCARD_PATH)){
					if(item.mimetype.startsWith("image"))
						bitmap = getImageThumbnail(item._path, DEFAULT_THUMBNAIL_WIDTH,
					    DEFAULT_THUMBNAIL_HEIGHT);
				    else if(item.mimetype.startsWith("video"))
				    	bitmap = getVideoThumbnail(item._path, DEFAULT_THUMBNAIL_WIDTH,
						DEFAULT_THUMBNAIL_HEIGHT);
				}
				
				if (bitmap != null) {
					// A path evicted or deleted while it loaded is not stored again, as the
					// recency list no longer holds it.
					synchronized (mThumbsRunnable) {
						if (mThumbsRunnable.containsKey(item._path)) {
							mThumbsRunnable.put(item._path, bitmap);
						}
					}
					// The result is sent to the handler whether or not it was cached.
					Message message = handler.obtainMessage(0, bitmap);
					handler.sendMessage(message);
				}
				}
			}
		};
		
		mExecutor.execute(run);
		return null;
	}

	
	/**
	 * Recycles every cached bitmap and empties both map and list. Tasks already queued still run,
	 * and because their keys are gone their results reach the callback without being cached.
	 */
	public void shutdown(){
		synchronized (mThumbsRunnable) {
			Iterator<Map.Entry<String, Bitmap>> iter = mThumbsRunnable.entrySet().iterator();  
			while (iter.hasNext()) {  
			   Map.Entry<String, Bitmap> temp = iter.next();  
			   Bitmap s = temp.getValue();  
			   if(s!=null&&!s.isRecycled()){
				   s.recycle();
				   }
			}
			mThumbsQueue.clear();
			mThumbsRunnable.clear();
		}
	}
	
	/*
	 * use for get image thumbnail
	 * */
	
	public static Bitmap getImageThumbnail(final String uri, int width, int height){
		 Bitmap bitmap = null;		
		 BitmapFactory.Options options = new BitmapFactory.Options();	
		 // The first pass reads only the image dimensions, without allocating pixels.
		 options.inJustDecodeBounds = true;
		 BitmapFactory.decodeFile(uri, options);
		 int imageHeight = options.outHeight;	
		 int imageWidth = options.outWidth;
		 // The sample size is the smaller of the two axis ratios, so neither side drops below the
		 // target. Example: a 4000x3000 image for 128x96 gives 31 and 31; the decoder rounds that
		 // down to 16 and decodes 250x187, which extractThumbnail then crops and scales to 128x96.
		 // An image smaller than the target gives 0, which the decoder treats as 1.
		 int scale1 = imageWidth/width;	
		 int scale2 = imageHeight/height;
		 int scale = scale1<scale2?scale1:scale2;
		 options.inSampleSize = scale;
		 options.inJustDecodeBounds = false;
		 bitmap = BitmapFactory.decodeFile(uri, options);
		 if(bitmap != null) {
			 // Center-crops and scales to exactly width x height; OPTIONS_RECYCLE_INPUT frees the
			 // larger intermediate bitmap.
			 bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		 }
		 
		 return bitmap;    	 
	}
	
	private Bitmap getVideoThumbnail(final String uri, int width, int height) {
		// Takes a MINI_KIND frame from the video, then crops and scales it to the thumbnail size
		// the same way as images.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(uri,
				Thumbnails.MINI_KIND);
		if(bitmap != null) {
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}
	
	
    /*
	 * use for get apk icon
	 * */
	public Bitmap getApkThumbnail(Context mContext, String filePath) {
		// API level 10 and below use the reflective parser path; newer levels use
		// PackageManager.getPackageArchiveInfo.
		if (Build.VERSION.SDK_INT > 10)
			return getApkThumbnailNew(mContext, filePath);
		else
			return getApkThumbnailOld(mContext, filePath);
	}
	
	public Bitmap getApkThumbnailNew(Context mContext, String filePath) {
		try {
		      PackageManager pm = mContext.getPackageManager();
		      if(pm != null) {
		    	  PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath,PackageManager.GET_ACTIVITIES);
		    	  if(packageInfo != null) {
		    		 
		    		  ApplicationInfo appInfo = packageInfo.applicationInfo;
		    	      if(appInfo != null) {
		    	    	// Pointing both source paths at the archive lets loadIcon read the icon
		    	    	// from the archive file itself.
		    	    	appInfo.sourceDir = filePath;
		    	    	appInfo.publicSourceDir = filePath;
		    	    	Drawable drawable =  appInfo.loadIcon(pm);
		    	    	if(drawable != null) {
		    	    		 // An icon that is not a BitmapDrawable throws ClassCastException
		    	    		 // here, which the catch below turns into null.
		    	    		 return ((BitmapDrawable) drawable).getBitmap();
		    	    	}
		    	       
		      }
		    }
		      }
		    return null;
		    } catch(java.lang.OutOfMemoryError e) {
		    	// Running out of memory on a large icon yields no thumbnail instead of ending the
		    	// pool thread with an error.
		    	return null;    	
		    } catch (Exception e) {
		    	return null;
		    } 
	}
	
	private Bitmap getApkThumbnailOld(Context pContext, String filePath) {
		// Missing files and names not ending in .apk, in any letter case, are rejected before any
		// reflection runs.
		if (!new File(filePath).exists()) {
			Log.e("Utils", "getApkThumbnail path = " + filePath + " error");
			return null;
		}
		
		if (!filePath.toLowerCase().endsWith(".apk")) {
			Log.e("Utils", "getApkThumbnail path = " + filePath + " error");
			return null;
		}
		try {
			// Parses the archive with the platform's hidden PackageParser through reflection,
			// using default display metrics and flags 0; any missing class, method or field lands
			// in the catch and returns null.
			Class<?> clazz = Class.forName("android.content.pm.PackageParser");
			Object parser = clazz.getConstructor(String.class).newInstance(filePath);
			DisplayMetrics mDisplayMetrics = new DisplayMetrics();
			mDisplayMetrics.setToDefaults();
			Method parsePackage = clazz.getDeclaredMethod("parsePackage", new Class[]{File.class, String.class,
					DisplayMetrics.class, int.class});
			Object pkg;
			if ((pkg = parsePackage.invoke(parser, new Object[] {new File(filePath), filePath,
					mDisplayMetrics, 0})) == null) {
				return null;
			}
			
			Field appInfoFld = pkg.getClass().getDeclaredField("applicationInfo");
			if (appInfoFld.get(pkg) == null) {
				return null;
			}
			ApplicationInfo info = (ApplicationInfo)appInfoFld.get(pkg);
			// Builds an AssetManager over the archive and a Resources object with this app's
			// display metrics and configuration, so the archive's icon resource id can be
			// resolved.
			Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");
			Object assetMag = assetMagCls.newInstance();			
	        Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", new Class[]{String.class});
	        assetMag_addAssetPathMtd.invoke(assetMag, new Object[]{filePath});
	        
	        Class<Resources> resCls = Resources.class;
	        Resources res = pContext.getResources();
	        Constructor<Resources> resCtor = resCls.getConstructor(new Class[]{assetMag.getClass(), 
	        							res.getDisplayMetrics().getClass(),
	        							res.getConfiguration().getClass()});
	        Resources mResources = resCtor.newInstance(assetMag, res.getDisplayMetrics(), res.getConfiguration());
	        
	        if (info == null) {
	        	return null;
	        }
	        
	        // An icon id of 0 means the package declares no icon.
	        if (info.icon != 0) {
			    return  ((BitmapDrawable)mResources.getDrawable(info.icon)).getBitmap();
			} else {
				return null;
			}
		      
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Removes one path's thumbnail and recycles it if it is still live; a path that is not in the
	 * map is left alone.
	 */
	public void deleteThumbnail(String path) {
		synchronized (mThumbsRunnable) {
			if (mThumbsRunnable.containsKey(path)) {
				Bitmap bitmap = mThumbsRunnable.remove(path);
				if (bitmap != null && bitmap.isRecycled() == false) {
					bitmap.recycle();
				}
				mThumbsQueue.remove(path);
			}
		}
	}
	
}
