/*
 * Shows search results as a grid of icons and names from the inherited item list. It reuses the
 * thumbnail path of the file grid: a thumbnail request goes through Utils.getBitmapThumbnail, and
 * a late bitmap is placed by the icon's path tag. It has no selection styling and does not
 * override the sort or refresh hooks, so the base class's empty versions apply.
 */
package com.obvilor.myfiles.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.obvilor.myfiles.utils.Utils;

public class SearchGridAdapter extends ListAdapter {
	
	private Context mContext;
	/**
	 * Needed to find an icon by its path tag when a thumbnail arrives late; with null, late
	 * bitmaps are dropped.
	 */
	private GridView mGridView;
	
	public SearchGridAdapter(Context context, GridView gridView) {
		mContext = context;
		mGridView = gridView;
	}
	
	/**
	 * Gives back the bitmap ready now, or null. The callback later sets the bitmap only on the
	 * icon whose tag equals the result's path.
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
	 * Only apk files and image or video MIME types with their setting on get a thumbnail request.
	 * The fallback order is: the resource for the MIME type, then a drawable for it, then
	 * ic_vnote_thumb.
	 */
	private void loadBitmapThumbnail(FileItem fileItem, ImageView imgView) {
		Bitmap bmp = null;
		if ((Utils.isShowApkThumbs && fileItem.extension.equals("apk")) || 
				(fileItem.mimetype != null && 
				((Utils.isShowImageThumbs && fileItem.mimetype.startsWith("image")) || 
				(Utils.isShowVideoThumbs && fileItem.mimetype.startsWith("video"))))) {
			// -1 marks an id not yet looked up; the value found from the path is stored on the
			// item.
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
		View view = convertView;
		// Returns null for positions outside the list. A cell is inflated only when no view is
		// offered for reuse.
		if (pos >= 0 && pos < mList.size()) {
			FileGridViewHolder gridViewHolder = null;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.grid_file_item, null);
				
				gridViewHolder = new FileGridViewHolder();
				gridViewHolder.icon = (ImageView) view.findViewById(R.id.icon);
				gridViewHolder.name = (TextView) view.findViewById(R.id.name);
				
				view.setTag(gridViewHolder);
			} else {
				gridViewHolder = (FileGridViewHolder) view.getTag();
			}
			
			FileItem item = mList.get(pos);
			if (item != null) {
				if (item._display_name != null) {
					gridViewHolder.name.setText(item._display_name);
				}
				// The tag is set before the thumbnail request and also for folders, so a recycled
				// cell no longer matches a pending callback for its old path.
				gridViewHolder.icon.setTag(item._path);
				// type 2 marks a folder
				if (item.type == Utils.TYPE_FOLDER) {
					gridViewHolder.icon.setImageResource(R.drawable.folder);
				} else {
					loadBitmapThumbnail(item, gridViewHolder.icon);
				}
			}
			return view;
		} else {
			return null;
		}
	}
	
	/**
	 * Keeps a cell's icon and name views so that reused cells skip findViewById.
	 */
	class FileGridViewHolder {
		public ImageView icon;
		public TextView  name;
	}

}
