package com.obvilor.myfiles.common;

/**
 * Folders, files and total bytes that UtilsService counted for the details of a selection.
 */
public class DetailsItem {
	public int folder;
	public int file;
	public long size;

	public void reset() {
		folder = 0;
		file = 0;
		size = 0;
	}
}
