/*
 * Gives items a numeric id, INVAL until assigned or copied.
 */
package com.obvilor.myfiles.common;

public class BaseItem {
	final static int INVAL = -1;

	public long _id = INVAL;

	public BaseItem() {
		super();
	}

	public BaseItem(BaseItem copy) {
		super();
		_id = copy._id;
	}

}
