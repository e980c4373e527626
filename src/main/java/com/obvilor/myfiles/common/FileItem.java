package com.obvilor.myfiles.common;

import com.obvilor.myfiles.utils.Utils;

public class FileItem extends BaseItem {
	public String _path;// 路径
	public String _display_name;// 名称
	public String extension;
	public String mimetype;
	public long lastModified;
	public long size;
	public int type;// type, whether file or folder (2 = folder)
	public int state;// whether open or folded
	public boolean haschild;// whether it has sub-folders or files
	public int access = 0;
	public FileItem(long id, String path, String name, int type,
			String extension, String mime, boolean havechild, int muti,
			long lastmd, long siz) {
		super();
		_id = id;
		_path = path;
		_display_name = name;
		this.type = type;
		// Folders start collapsed. Other types get -1, and setState never changes them.
		state = (this.type == Utils.TYPE_FOLDER) ? Utils.TYPE_FOLDER_CLOSED : -1;
		this.extension = extension;
		this.mimetype = mime;
		this.haschild = havechild;
		access = muti;
		lastModified = lastmd;
		size = siz;
	}

	/**
	 * Leaves _id at -1, unlike the id-taking constructor.
	 */
	public FileItem(String path, String name, int type, String extension,
			String mime, boolean havechild, int muti, long lastmd, long siz) {
		super();
		_path = path;
		_display_name = name;
		this.type = type;
		state = (this.type == Utils.TYPE_FOLDER) ? Utils.TYPE_FOLDER_CLOSED : -1;
		this.extension = extension;
		this.mimetype = mime;
		this.haschild = havechild;
		access = muti;
		lastModified = lastmd;
		size = siz;
	}

	// only folders keep a tree state
	public void setState(int state) {
		if (type == Utils.TYPE_FOLDER) {
			this.state = state;
		}
	}
}
