package com.obvilor.myfiles.utils;

import android.webkit.MimeTypeMap;

/**
 * Tells the media kind of a file from the MIME type of its extension.
 */
public class MediaFile {

	private static boolean isFileType(String path, String kind) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getExtension(path));
		return mimeType != null && mimeType.startsWith(kind);
	}

	public static boolean isImageFileType(String path) {
		return isFileType(path, "image/");
	}

	public static boolean isAudioFileType(String path) {
		return isFileType(path, "audio/");
	}

	public static boolean isVideoFileType(String path) {
		return isFileType(path, "video/");
	}
}
