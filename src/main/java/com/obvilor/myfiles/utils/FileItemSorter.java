/*
 * Orders FileItem lists by name, size, type or modification time. The constructor turns a key
 * string plus the global Utils.mAscDesSort flag into one of eight modes, and compare dispatches on
 * that mode to one helper. Utils.mSortStyle, by contrast, is read on every comparison and decides
 * whether folders are grouped before files in the name and date orders, and where they go in
 * descending size and type orders. Ascending size and type orders put folders first whatever
 * mSortStyle holds. Names are compared with a locale collator rather than by character codes.
 */
package com.obvilor.myfiles.utils;

import com.obvilor.myfiles.common.FileItem;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class FileItemSorter implements Comparator<FileItem> {
	private static final int SORT_NAME_ASC = 1;
	private static final int SORT_NAME_DES = 2;
	private static final int SORT_SIZE_ASC = 3;
	private static final int SORT_SIZE_DES = 4;
	private static final int SORT_TYPE_ASC = 5;
	private static final int SORT_TYPE_DES = 6;
	private static final int SORT_MODIFIED_DATE_ASC = 7;
	private static final int SORT_MODIFIED_DATE_DES = 8;
	/**
	 * Holds one of the eight SORT_ constants; every constructor path assigns one, so the default
	 * branch in compare, which returns 0, is not reached.
	 */
	private int mType  = SORT_NAME_ASC;
	
	public FileItemSorter() {
		mType = SORT_NAME_ASC;
	}
	
	/**
	 * Reads Utils.mAscDesSort when constructed: ASC_SORT means ascending, anything else
	 * descending. An unknown type keeps name ascending.
	 */
	public FileItemSorter(String type) {
		// The direction is fixed at this point; changing Utils.mAscDesSort afterwards does not
		// affect an existing sorter.
		if (Utils.mAscDesSort  == Utils.ASC_SORT) {
			if(type.equals("name"))
			    mType = SORT_NAME_ASC;
			else if(type.equals("size"))
			    mType = SORT_SIZE_ASC;
			else if(type.equals("type"))
			    mType = SORT_TYPE_ASC;
			else if (type.equals("modified")) {
				mType = SORT_MODIFIED_DATE_ASC;
			}
		} else {
			if(type.equals("name"))
			    mType = SORT_NAME_DES;
			else if(type.equals("size"))
			    mType = SORT_SIZE_DES;
			else if(type.equals("type"))
			    mType = SORT_TYPE_DES;
			else if (type.equals("modified")) {
				mType = SORT_MODIFIED_DATE_DES;
			}
		}
	}

	@Override
	public int compare(FileItem fi1, FileItem fi2) {
		int result = 0;
		switch(mType) {
		case SORT_NAME_ASC:
			result = compareByNameAsc(fi1, fi2);
			break;
		case SORT_NAME_DES:
			result = compareByNameDes(fi1, fi2);
			break;
		case SORT_SIZE_ASC:
			result = compareBySizeAsc(fi1, fi2);
			break;
		case SORT_SIZE_DES:
			result = compareBySizeDes(fi1, fi2);
			break;
		case SORT_TYPE_ASC:
			result = compareByTypeAsc(fi1, fi2);
			break;
		case SORT_TYPE_DES:
			result = compareByTypeDes(fi1, fi2);
			break;
		case SORT_MODIFIED_DATE_ASC:
			result = compareByModifiedDateAsc(fi1, fi2);
			break;
		case SORT_MODIFIED_DATE_DES:
			result = compareByModifiedDateDes(fi1, fi2);
			break;
		default:
			break;
		}
		
		return result;
	}

    private int compareByName(final FileItem fi1, final FileItem fi2) {
    	// Uses the collation rules of Locale.CHINA, fetched on every comparison, so display names
    	// follow that locale's ordering rather than raw char values.
    	return Collator.getInstance(Locale.CHINA).compare(fi1._display_name, fi2._display_name);
	}
    
    private int compareByNameAsc(final FileItem fi1, final FileItem fi2) {
    	
    	// When mSortStyle is FOLDER_AT_TOP directories come before files. Otherwise all items are
    	// mixed by name.
    	if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
			if (fi1.type == Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			    return compareByName(fi1, fi2);
			} else if (fi1.type == Utils.TYPE_FOLDER && fi2.type != Utils.TYPE_FOLDER) {
				return -1;
			} else if (fi1.type != Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
				return 1;
			}
    	} 
		return compareByName(fi1, fi2);
	}
    
	/**
	 * Under FOLDER_AT_TOP folders still precede files and only the name order is reversed, by
	 * passing the items swapped; otherwise all items mix in reversed name order.
	 */
	private int compareByNameDes(final FileItem fi1, final FileItem fi2) {

		if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
			if (fi1.type == Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			    return compareByName(fi2, fi1);
			} else if (fi1.type == Utils.TYPE_FOLDER && fi2.type != Utils.TYPE_FOLDER) {
				if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
					return -1;
				} else {
					return 1;
				}
			} else if (fi1.type != Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
				if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
					return 1;
				} else {
					return -1;
				}
			}
		}

		return compareByName(fi2, fi1);
	}
	
	private int compareBySizeAsc(final FileItem fi1, final FileItem fi2) {
		// Folders come before files here whatever mSortStyle holds, and because folders have no
		// size order they fall back to ascending name order.
		if (fi1.type == Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			return compareByNameAsc(fi1, fi2);
		} else if (fi1.type == Utils.TYPE_FOLDER && fi2.type != Utils.TYPE_FOLDER) {
			return -1;
		} else if (fi1.type != Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			return 1;
		} else {
			// Only the sign of the long difference is returned; casting it to int could flip the
			// sign, e.g. 3 GB minus 0 is 3221225472, which wraps to -1073741824.
			final long delta = fi1.size - fi2.size;
			return delta == 0 ? 0 : (delta > 0 ? 1 : -1);
		}
	}
	
	/**
	 * Descending by size puts directories first only when mSortStyle is FOLDER_AT_TOP, otherwise
	 * after files.
	 */
	private int compareBySizeDes(final FileItem fi1, final FileItem fi2) {
		if (fi1.type == Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			// Folders stay in ascending name order even though files are sorted largest first.
			return compareByNameAsc(fi1, fi2);
		} else if (fi1.type == Utils.TYPE_FOLDER && fi2.type != Utils.TYPE_FOLDER) {
			if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
				return -1;
			} else {
				return 1;
			}
		} else if (fi1.type != Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
				return 1;
			} else {
				return -1;
			}
		} else {
			final long delta = fi1.size - fi2.size;
			// Sign flipped: a smaller fi1 returns 1, so larger files come first.
			return delta == 0 ? 0 : (delta < 0 ? 1 : -1);
		} 
	}
	
	private int compareByType(final FileItem fi1, final FileItem fi2) {
		// String.compareTo on extensions is case-sensitive, so "JPG" and "jpg" count as different
		// types and uppercase sorts first; equal extensions fall back to name order.
		int result = fi1.extension.compareTo(fi2.extension);
		if(result == 0)
			return compareByName(fi1, fi2);
		else
			return result;
	}

	private int compareByTypeAsc(final FileItem fi1, final FileItem fi2) {
		// As in ascending size order, folders always lead and are ordered among themselves by name
		// only.
		if (fi1.type == Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			return compareByName(fi1, fi2);
		} else if (fi1.type == Utils.TYPE_FOLDER && fi2.type != Utils.TYPE_FOLDER) {
			return -1;
		} else if (fi1.type != Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			return 1;
		} else {
			return compareByType(fi1, fi2);
		}
	}
	
	private int compareByTypeDes(final FileItem fi1, final FileItem fi2) { 
		if (fi1.type == Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			// Descending type order reverses folder names too, and places folders first under
			// FOLDER_AT_TOP, otherwise after all files.
			return compareByName(fi2, fi1);
		} else if (fi1.type == Utils.TYPE_FOLDER && fi2.type != Utils.TYPE_FOLDER) {
			if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
				return -1;
			} else {
				return 1;
			}
		} else if (fi1.type != Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
				return 1;
			} else {
				return -1;
			}
		} else {
		    // Swapping the arguments reverses both the extension order and the name tie-break.
		    return compareByType(fi2, fi1);
		}
	}
	
	private int compareByModifiedDate(final FileItem fi1, final FileItem fi2) {
		// Equal timestamps compare as equal; there is no name tie-break.
		final long delta = fi1.lastModified - fi2.lastModified;
		return delta == 0 ? 0 : (delta > 0 ? 1 : -1);
	}
	
	private int compareByModifiedDateAsc(final FileItem fi1, final FileItem fi2) {
	    // Folders are grouped first only under FOLDER_AT_TOP; otherwise folders and files mix by
	    // time, oldest first.
	    if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
			if (fi1.type == Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			    return compareByModifiedDate(fi1, fi2);
			} else if (fi1.type == Utils.TYPE_FOLDER && fi2.type != Utils.TYPE_FOLDER) {
				return -1;
			} else if (fi1.type != Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
				return 1;
			}
	    } 
		return compareByModifiedDate(fi1, fi2);
	}

	private int compareByModifiedDateDes(final FileItem fi1, final FileItem fi2) {
		if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
			if (fi1.type == Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
			    return compareByModifiedDate(fi2, fi1);
			} else if (fi1.type == Utils.TYPE_FOLDER && fi2.type != Utils.TYPE_FOLDER) {
				if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
					return -1;
				} else {
					return 1;
				}
			} else if (fi1.type != Utils.TYPE_FOLDER && fi2.type == Utils.TYPE_FOLDER) {
				if (Utils.mSortStyle == Utils.FOLDER_AT_TOP) {
					return 1;
				} else {
					return -1;
				}
			}
		}

		// Newest first by swapping the arguments; this is also the order for all items when
		// mSortStyle is not FOLDER_AT_TOP.
		return compareByModifiedDate(fi2, fi1);
	}
	
}
