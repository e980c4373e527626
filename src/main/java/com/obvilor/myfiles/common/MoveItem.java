package com.obvilor.myfiles.common;

import com.obvilor.myfiles.utils.Utils;

import java.io.File;

public class MoveItem {
	public FileInfo sinfo;
	public FileInfo dinfo;
	public int  show;

	/**
	 * The String and File constructors mark both ends as non-directories, and all but the last set
	 * show to SHOW_NO. Only the FileInfo constructor keeps caller-given dir flags.
	 */
	public MoveItem(String source, String dest){
		sinfo = new FileInfo(new File(source),false);
		dinfo = new FileInfo(new File(dest),false);
		show =Utils.SHOW_NO;
	}
	public MoveItem(File source, File dest){
		sinfo = new FileInfo(source,false);
		dinfo = new FileInfo(dest,false);
		show =Utils.SHOW_NO;
	}
	public MoveItem(FileInfo source, FileInfo dest){
		sinfo = source;
		dinfo = dest;
		show =Utils.SHOW_NO;
	}

	public MoveItem(File source, File dest,int showtest){
		sinfo = new FileInfo(source,false);
		dinfo = new FileInfo(dest,false);
		show =showtest;
	}
}
