/*
 * Base adapter that holds the list of file items shared by the file and search views, along with a
 * path-to-item map used during refresh. Lookups by path scan the list for the first match. The
 * hooks for sorting, folder listing, readable counts, refresh and view creation are empty or
 * return null or 0 here, and the adapters that need them override them.
 */
package com.obvilor.myfiles.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvilor.myfiles.common.FileItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListAdapter extends BaseAdapter {
	
	protected final String TAG = getClass().getSimpleName();
	protected List<FileItem> mList = new ArrayList<>();
	protected HashMap<String, FileItem> mListMap = new HashMap<>();
	
	public boolean add(FileItem object) {
		if (null != object) {
			return mList.add(object);
		}
		return false;
	}
	
	/**
	 * A non-empty list is kept by reference, so later changes by the caller show here. A null or
	 * empty one clears whatever list is held now, which may be one passed in earlier.
	 */
	public void setList(List<FileItem> array) {
		if (null != array && 0 != array.size()) {
			mList = array;
		} else {
			mList.clear();
		}
	}
	
	public List<FileItem> getList() {
		return mList;
	}
	
	/**
	 * Returns null and leaves the list unchanged when the position is outside the list.
	 */
	public FileItem remove(int position) {
		FileItem item = null;
		if (position > -1 && position < mList.size()) {
			item = mList.remove(position);
		}
		return item;
	}
	
	/**
	 * Returns false when no item has this path; only the first matching item is removed.
	 */
	public boolean remove(String path) {
		int position = getPositionForPath(path);
		if (position != -1) {
			FileItem item = remove(position);
			if (item != null) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		return mList.isEmpty();
	}
	
	/**
	 * Returns the index of the first item with this path, or -1 when none matches or the path is
	 * null.
	 */
	public int getPositionForPath(String path) {
		int position = -1;
		if (path != null) {
			int size = mList.size();
			for (int i = 0; i < size; i++) {
				FileItem item = mList.get(i);
				if (item != null && item._path.equals(path)) {
					position = i;
					break;
				}
			}
		}
		return position;
	}
	
	public FileItem getItemForPath(String path) {
		FileItem item = null;
		int size = mList.size();
		int position = getPositionForPath(path);
		if (position > -1 && position < size) {
			item = mList.get(position);
		}
		return item;
	}

	/**
	 * Clears both the list and the refresh map, so any refresh in progress starts over.
	 */
	public void clear() {
		mList.clear();
		mListMap.clear();
	}
	
	public void sortList() {
		
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position > -1 && position < mList.size()) {
			return mList.get(position);
		}
		return null;
	}

	/**
	 * The id may still be -1 if no thumbnail lookup has resolved it; out-of-range positions also
	 * give -1.
	 */
	@Override
	public long getItemId(int position) {
		if (position > -1 && position < mList.size()) {
			return mList.get(position)._id;
		}
		return -1;
	}
	
	/**
	 * The base class has no folder list and returns null.
	 */
	public synchronized List<FileItem> getFolderList() {
		return null;
	}
	
	public int getCanReadCount() {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public void prepareChecking() {
		
	}

	public void startChecking() {
		
	}

}
