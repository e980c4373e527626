/*
 * Accepts files for a search using the Utils flags isSearchByType and isCaseSensitive, read both
 * when the filter is built and on each accept call. In type mode the keyword is split on commas
 * into a set of extensions, which must match the file's extension exactly. Otherwise the keyword
 * must appear as a substring of the name. For example, "mp3,TXT" without case sensitivity yields
 * the keys mp3 and txt.
 */
package com.obvilor.myfiles.common;

import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

public class SearchFilter implements FileFilter {
	private String strKeyWord;
	private String strNormalKeyWord;

	private HashMap<String, String> Extensions = new HashMap<String, String>();

	public SearchFilter(String keyord) {
		Extensions.clear();
		if (Utils.isSearchByType) {
			String[] tempext = keyord.split(",");
			if (tempext != null) {
				for (String ext : tempext) {
					if (Utils.isCaseSensitive) {
						Extensions.put(ext, ext);
					} else {
						Extensions.put(ext.toLowerCase(),
								ext.toLowerCase());
					}
				}
			}
		}
		strKeyWord = (Utils.isCaseSensitive) ? keyord : keyord.toLowerCase();// 不区分大小写时将关键字改为全小写
		strNormalKeyWord = keyord;

	}


	public String getKeyWord() {
		return strNormalKeyWord;
	}

	private boolean nameaccept(String name) {
		if (name.contains(strKeyWord)) {
			return true;
		}
		return false;
	}

	private boolean exteaccept(String exten) {

		if (Extensions.containsKey(exten)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean accept(File pathname) {

		boolean result = false;
		String filename = null;

		// Null or nonexistent files are always rejected.
		if (pathname != null && pathname.exists()) {
			filename = pathname.getName();
			if (Utils.isSearchByType) {

				// Keys and names must both be handled for the same flag values, so the flags
				// should not change while a filter is in use.
				if (Utils.isCaseSensitive) {
					result = exteaccept(Utils.getNormalExtension(filename));
				} else {
					result = exteaccept(Utils.getExtension(filename));
				}

			} else {
				if (Utils.isCaseSensitive) {
					result = nameaccept(filename);
				} else {
					result = nameaccept(filename.toLowerCase());
				}
			}
		}
		return result;
	}
}
