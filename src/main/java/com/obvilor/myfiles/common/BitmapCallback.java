package com.obvilor.myfiles.common;

import android.graphics.Bitmap;

/**
 * Receives a thumbnail once AsyncLoader has loaded it; the tag is the file's path.
 */
public interface BitmapCallback {
	void bitmapLoaded(String tag, Bitmap bitmap);
}
