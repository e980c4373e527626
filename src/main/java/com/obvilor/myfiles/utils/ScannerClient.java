/*
 * Receives each scanned File with its path, extension and an int whitelist value, plus a
 * list-refresh request.
 */
package com.obvilor.myfiles.utils;

import java.io.File;

public interface ScannerClient {
	void handleFileItem(File fileItem, String path, String ext, int whiteList);
	void handleFileItemByType(File fileItem, String path, String ext, int whiteList);
	public void updateFileList();
}
