/*
 * Shows search results as list rows with an icon, a name and a size, taken from the inherited item
 * list. Thumbnails are requested through Utils.getBitmapThumbnail, and a bitmap that arrives later
 * is matched to its row through the icon's path tag. It overrides neither sorting nor refresh, so
 * the base class's empty hooks apply.
 */
package com.obvilor.myfiles.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvilor.myfiles.R;
import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.utils.Utils;

public class SearchListAdapter extends ListAdapter {
	
	private Context mContext;
	/**
	 * Searched for the icon tagged with a path when a late thumbnail arrives; if it is null, the
	 * bitmap is not shown.
	 */
	private ListView mListView;
	
	public SearchListAdapter(Context context, ListView listView) {
		mContext = context;
		mListView = listView;
	}
	
	/**
	 * Returns the bitmap if it is ready, or else null. A bitmap delivered later is set only on a
	 * row whose icon tag still equals that path.
	 */
	private Bitmap asyncGetBitmap(FileItem fileItem) {
		BitmapCallback callback = new BitmapCallback() {
			public void bitmapLoaded(String filePath, Bitmap bitmap) {
				if (mListView != null) {
					ImageView imgView = (ImageView) mListView.findViewWithTag(filePath);
					if (imgView != null && bitmap != null) {
						imgView.setImageBitmap(bitmap);
					}
				}
			}
		};
		return Utils.getBitmapThumbnail(mContext, fileItem, callback);
	}
	
	/**
	 * A thumbnail is asked for only for apk files, or for image and video MIME types whose setting
	 * is on. Otherwise the icon is the MIME type's resource, then its drawable, then
	 * ic_vnote_thumb.
	 */
	private void loadBitmapThumbnail(FileItem fileItem, ImageView imgView) {
		Bitmap bmp = null;
		if ((Utils.isShowApkThumbs && fileItem.extension.equals("apk")) || 
				(fileItem.mimetype != null && 
				((Utils.isShowImageThumbs && fileItem.mimetype.startsWith("image")) || 
				(Utils.isShowVideoThumbs && fileItem.mimetype.startsWith("video"))))) {
			// The id is resolved from the path only while it is still -1, and then it is cached on
			// the item.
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
		// Out-of-range positions give null. A new row is inflated only without a view to reuse,
		// and a reused row's holder comes from its tag.
		if (pos >= 0 && pos < mList.size()) {
			SearchListViewHolder listViewHolder = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_file_row_item, null);
				
				listViewHolder = new SearchListViewHolder();
				listViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				listViewHolder.name = (TextView) convertView.findViewById(R.id.name);
				listViewHolder.size = (TextView) convertView.findViewById(R.id.size);
				listViewHolder.check = (CheckBox) convertView.findViewById(R.id.check);
				
				convertView.setTag(listViewHolder);
			} else {
				listViewHolder = (SearchListViewHolder) convertView.getTag();
			}
			
			FileItem item = mList.get(pos);
			if (item != null) {
				if (item._display_name != null) {
					listViewHolder.name.setText(item._display_name);
				}
				// The tag is set before the thumbnail request and also for folders, so a recycled
				// row no longer matches a pending callback for its old path.
				listViewHolder.icon.setTag(item._path);
				// type 2 marks a folder
				if (item.type == Utils.TYPE_FOLDER) {
					listViewHolder.icon.setImageResource(R.drawable.folder);
					// Clearing the size keeps a reused row from showing an earlier file's size
					// next to a folder.
					listViewHolder.size.setText("");
				} else {
					loadBitmapThumbnail(item, listViewHolder.icon);
					// Shows the item's byte count in short form, such as KB or MB.
					listViewHolder.size.setText(Formatter.formatShortFileSize(mContext, item.size));
				}
			}
			return convertView;
		} else {
			return null;
		}
	}
	
	/**
	 * Caches a row's child views so that reuse skips repeated lookups.
	 */
	class SearchListViewHolder {
		public ImageView icon;
		public TextView  name;
		public TextView  size;
		public CheckBox  check;
	}

}
