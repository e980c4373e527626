package com.obvilor.myfiles.common;

import java.io.File;

public class FileInfo {
	public File file;//file path
	/**
	 * Whatever the caller passes; it is not checked against the file system.
	 */
	public boolean dir = false; //true => is directory;   false => is file;
	public FileInfo(File f,boolean isdir){
		file = f;
		dir = isdir;
	}

}
