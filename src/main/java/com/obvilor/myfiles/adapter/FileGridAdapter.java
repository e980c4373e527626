/*
 * Shows the files of the directory in Utils.mCurPath as a grid of icons and names, keeping its
 * items in the list and path map it inherits from ListAdapter. A refresh takes two calls in order:
 * prepareChecking indexes the current items by path, then startChecking rebuilds the list from
 * disk and reuses items that have not changed. Thumbnails are requested through
 * Utils.getBitmapThumbnail, and a bitmap that arrives later is placed by finding the icon whose
 * tag is the file's path. In multiple choice mode, readable items whose path is in Utils.mPathList
 * are drawn faded with red text.
 */
package com.obvilor.myfiles.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvilor.myfiles.R;
import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.utils.FileItemSorter;
import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileGridAdapter extends ListAdapter{
	
	private Context mContext;
	/**
	 * Used only to find an icon by its path tag when a thumbnail arrives late; if it is null, late
	 * bitmaps are dropped.
	 */
	private GridView mGridView;
	
	public FileGridAdapter(Context context, GridView gridView) {
		mContext = context;
		mGridView = gridView;
	}
	
	@Override
	public synchronized List<FileItem> getFolderList() {
		List<FileItem> folderList = new ArrayList<>();
		int size = mList.size();
		for (int i = 0; i < size; i++) {
			FileItem item = mList.get(i);
			// type 2 marks a folder
			if (item != null && item.type == Utils.TYPE_FOLDER) {
				folderList.add(item);
			}
		}
		return folderList;
	}
	
	@Override
	public void sortList() {
		if (!mList.isEmpty()) {
			String sortBy = Utils.mSharedPreferences.getString("myfiles_sort", "name");
			FileItemSorter comparator = new FileItemSorter(sortBy);
			Collections.sort(mList, comparator);
		}
	}
	
	@Override
	public void prepareChecking() {
		listToMap();
	}
	
	/**
	 * If two items share a path, the later one wins in the map.
	 */
	private void listToMap() {
		mListMap.clear();
		synchronized (mListMap) {
			int size = mList.size();
			for (int i = 0; i < size; i++) {
				FileItem item = mList.get(i);
				if (item != null) {
					mListMap.put(item._path, item);
				}
			}
		}
	}
	
	@Override
	public void startChecking() {
		mapToList();
	}
	
	/**
	 * Example: if a.txt still has the same lastModified and length, its old FileItem is reused; if
	 * b.txt grew or is new, it is dropped from the map and a fresh scanner item is appended only
	 * when Utils.isBlackBox accepts its path. Files gone from disk do not return. The new order
	 * follows listFiles, so call sortList afterwards.
	 */
	private void mapToList() {
		if (!mListMap.isEmpty()) {
			mList.clear();
			File file = new File(Utils.mCurPath);
			// listFiles gives null when the path is not a directory or cannot be read, and then
			// the list stays empty.
			File[] files = file.listFiles();
			if (files != null) {
				synchronized (mListMap) {
					for (File f : files) {
						FileItem fileItem = mListMap.get(f.getPath());
						if (fileItem != null && fileItem.lastModified == f.lastModified() && fileItem.size == f.length()) {
							mList.add(fileItem);
						} else {
							String path = f.getPath();
							mListMap.remove(path);
							if (Utils.isBlackBox(f.getPath())) {
								add(Utils.mUtilsScanner.getItemForFile(f));
							}
						}
					}
				}
			}
			
			// Emptying the map here means each refresh needs a new prepareChecking call.
			mListMap.clear();
		}
	}
	
	@Override
	public int getCanReadCount() {
		int count = 0;
		int size = mList.size();
		for (int i = 0; i < size; i++) {
			FileItem item = mList.get(i);
			if (item != null && (item.access == Utils.ACCESS_READ_WRITE || item.access == Utils.ACCESS_READ_ONLY)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns whatever bitmap is ready now, or null. A bitmap delivered later goes only to the
	 * icon still tagged with that path, so a cell reused for another file keeps its own image.
	 */
	private Bitmap asyncGetBitmap(FileItem fileItem) {
		BitmapCallback callback = new BitmapCallback() {
			public void bitmapLoaded(String filePath, Bitmap bitmap) {
				if (mGridView != null) {
					ImageView imgView = (ImageView) mGridView.findViewWithTag(filePath);
					if (imgView != null && bitmap != null) {
						imgView.setImageBitmap(bitmap);
					}
				}
			}
		};
		return Utils.getBitmapThumbnail(mContext, fileItem, callback);
	}
	
	/**
	 * A thumbnail is requested only for apk files or for image and video MIME types whose setting
	 * is on. With no bitmap ready, the icon falls back in order to a resource id for the MIME
	 * type, then a drawable for it, then ic_vnote_thumb. extension must not be null here.
	 */
	private void loadBitmapThumbnail(FileItem fileItem, ImageView imgView) {
		Bitmap bmp = null;
		if ((Utils.isShowApkThumbs && fileItem.extension.equals("apk")) || 
				(fileItem.mimetype != null && 
				((Utils.isShowImageThumbs && fileItem.mimetype.startsWith("image")) || 
				(Utils.isShowVideoThumbs && fileItem.mimetype.startsWith("video"))))) {
			// -1 means the id has not been looked up yet; it is resolved from the path once and
			// kept on the item.
			if (fileItem._id == -1L) {
				fileItem._id = Utils.getIdByPath(fileItem._path);
			}
			bmp = asyncGetBitmap(fileItem);
		}
		if (imgView != null) {
			if (bmp == null) {
				int resId = Utils.getResourcesFromMimeType(fileItem.mimetype);
				if (resId != -1) {
					imgView.setImageResource(resId);
				} else {
					Drawable drawable = Utils.getDrawableFromMimeType(mContext, fileItem.mimetype);
					if (drawable != null) {
						imgView.setImageDrawable(drawable);
					} else {
						imgView.setImageResource(R.drawable.ic_vnote_thumb);
					}
				}
			} else {
				imgView.setImageBitmap(bmp);
			}
		}
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (pos >= 0 && pos < mList.size()) {
			FileGridViewHolder gridViewHolder = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.grid_file_item, null);
				
				gridViewHolder = new FileGridViewHolder();
				gridViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				gridViewHolder.name = (TextView) convertView.findViewById(R.id.name);
				
				convertView.setTag(gridViewHolder);
			} else {
				gridViewHolder = (FileGridViewHolder) convertView.getTag();
			}
			
			FileItem item = mList.get(pos);
			if (item != null) {
				if (item._display_name != null) {
					gridViewHolder.name.setText(item._display_name);
				}
				// The thumbnail callback finds this icon by the path tag. Setting the tag before
				// loading means a late bitmap for the cell's earlier file no longer matches.
				gridViewHolder.icon.setTag(item._path);
				if (item.type == Utils.TYPE_FOLDER) {
					gridViewHolder.icon.setImageResource(R.drawable.folder);
				} else {
					loadBitmapThumbnail(item, gridViewHolder.icon);
				}
				// Every branch sets both alpha and text colour because views are reused. In multiple
				// choice, a selectable item that is in Utils.mPathList is drawn at half alpha with
				// red text.
				switch (Utils.mChoiceState) {
					case Utils.SINGLE_CHOICE:
						gridViewHolder.icon.setAlpha(255);
						gridViewHolder.name.setTextColor(Color.BLACK);
						break;
					case Utils.MULTIPLE_CHOICE:
						if ((item.access != Utils.ACCESS_READ_WRITE && item.access != Utils.ACCESS_READ_ONLY)) {
							gridViewHolder.icon.setAlpha(255);
							gridViewHolder.name.setTextColor(Color.BLACK);
						} else {
							if (checkChoicePath(item._path)) {
								gridViewHolder.icon.setAlpha(128);
								gridViewHolder.name.setTextColor(Color.RED);
							} else {
								gridViewHolder.icon.setAlpha(255);
								gridViewHolder.name.setTextColor(Color.BLACK);
							}
						}
						break;
					default:
						break;
				}
			}
			return convertView;
		} else {
			return null;
		}
	}
	
	/**
	 * Compares each selected file's getPath() with the given path, one by one, so the work grows
	 * with the size of the selection for every cell drawn.
	 */
	private boolean checkChoicePath(String path) {
		boolean result = false;
		int size = Utils.mPathList.size();
		for (int i = 0; i < size; i++) {
			if (Utils.mPathList.get(i).getPath().equals(path)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Caches the child views of a cell so that reuse avoids findViewById.
	 */
	class FileGridViewHolder {
		public ImageView icon;
		public TextView  name;
	}

}
