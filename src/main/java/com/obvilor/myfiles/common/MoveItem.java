package com.obvilor.myfiles.common;

import java.io.File;

public class MoveItem {
	public FileInfo sinfo;
	public FileInfo dinfo;
	public int  show;

	/**
	 * The String and File constructors mark both ends as non-directories, and all but the last set
	 * show to 0. Only the FileInfo constructor keeps caller-given dir flags.
	 */
	public MoveItem(String source, String dest){
		sinfo = new FileInfo(new File(source),false);
		dinfo = new FileInfo(new File(dest),false);
		show =0;
	}
	public MoveItem(File source, File dest){
		sinfo = new FileInfo(source,false);
		dinfo = new FileInfo(dest,false);
		show =0;
	}
	public MoveItem(FileInfo source, FileInfo dest){
		sinfo = source;
		dinfo = dest;
		show =0;
	}

	public MoveItem(File source, File dest,int showtest){
		sinfo = new FileInfo(source,false);
		dinfo = new FileInfo(dest,false);
		show =showtest;
	}
}
