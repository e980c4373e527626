/*
 * Pairs a fixed full path with a state and a result. Both stay INVAL unless given to the
 * three-argument constructor or set through changeState and changeResult. There is no setter for
 * the path, so it cannot change after construction.
 */
package com.obvilor.myfiles.common;

public class PathItem extends BaseItem {

	private int _state = INVAL;// state of path
	private int _result = INVAL;
	private String _path;// the full path

	public PathItem(String fullpath) {
		super();
		_path = fullpath;
		_state = INVAL;
		_result = INVAL;
	}

	public PathItem(String fullpath, int state, int result) {
		super();
		_path = fullpath;
		_state = state;
		_result = result;
	}

	
	public void changeState(int state) {
		_state = state;
	}

	
	public void changeResult(int result){
		_result = result;
	}
	
	public String getPath() {
		return _path;
	}

	public int getState() {
		return _state;
	}

	
	public int getResult(){
		return _result;
	}
}
