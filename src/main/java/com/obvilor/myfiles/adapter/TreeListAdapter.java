/*
 * Keeps a flat list of folder rows in depth-first order and shows it as an indented tree, with
 * each folder's expanded descendants placed directly after it. Expanding or collapsing acts on the
 * row at Utils.mTreeListPosition, whose path is Utils.mCurPath: checkTreeListByFileList either
 * inserts a sorted child list after that row or removes the rows under it. To resync with disk,
 * prepareChecking first copies the list into a path map. startChecking then drops rows whose files
 * are gone and inserts entries missing under open folders. A row's depth in path segments below
 * Utils.mTopsidePath sets both its indent and the horizontal scroll limit.
 */
package com.obvilor.myfiles.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvilor.myfiles.R;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.utils.FileItemSorter;
import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Desc - 树形界面浏览用Adapter。
 * 条目状态：3 表示展开，4 表示收起，2 表示没有子条目。
 */
public class TreeListAdapter extends ListAdapter {
	/**
	 * Used only to get the layout inflater in getView.
	 */
	private Context mContext;

	public TreeListAdapter(Context con) {
		mContext = con;
	}

	/**
	 * 用于排序类型为folder的文件列表
	 * 
	 * @param list
	 */
	private void sortList(List<FileItem> list) {
		if (!list.isEmpty()) {
			Collections.sort(list, new FileItemSorter());
		}
	}

	/**
	 * 文件存在树形结构中的位置是同级文件夹中，同级的按名字排序。
	 * 
	 * @param item
	 * @return 返回参考位置（前一个同级条目或父条目）及其占用条目数的整型数组
	 *         .
	 *         -1, -1 表示异常
	 */
	private int[] calcInsertPosition(FileItem item) {
		if (item == null) {
			return new int[] { -1, -1 };
		}
		String path = item._path;
		String parent = new File(path).getParent();
		if (parent == null) {
			return new int[] { -1, -1 };
		}
		int parentpos = getPositionForPath(parent);
		if (parentpos == -1) {
			return new int[] { -1, -1 };
		}
		int size = mList.size();
		// Collects the item together with every row that shares its parent, so sorting shows where
		// the item belongs among the siblings already listed.
		List<FileItem> list = new ArrayList<FileItem>();
		list.add(item);
		for (int i = parentpos + 1; i < size; i++) {
			FileItem stemp = mList.get(i);
			if (stemp != null) {
				File ftemp = new File(stemp._path);
				String parenttmp = ftemp.getParent();
				if (parenttmp.equals(parent)) {
					list.add(stemp);
				}
			}
		}
		sortList(list);
		int addPos = -1;
		int listSize = list.size();
		// FileItem does not override equals, so this matches the same object. addPos stays -1 when
		// the item sorts first, which places it right under its parent.
		for (int i = 0; i < listSize; i++) {
			FileItem stemp = list.get(i);
			if (stemp.equals(item)) {
				// 前一个同级条目的下标
				addPos = i - 1;
			}
		}

		// Example: with /a at 0, /a/b at 1 and /a/b/x at 2, inserting /a/c after /a/b in sort
		// order gives pos 1 and realnum 2, so insertFileItem adds it at index 3.
		int pos = parentpos;
		int realnum = 1;
		if (addPos != -1) {
			FileItem stemp = list.get(addPos);
			if (stemp != null) {
				String temp_path = stemp._path;

				pos = getPositionForPath(temp_path);
				if (pos != -1) {
					realnum = 1;
					// 加上前一个同级条目已展开的子条目
					for (int i = pos + 1; i < size; i++) {
						FileItem ttemp = mList.get(i);
						if (ttemp != null) {
							if (ttemp._path.startsWith(temp_path + "/")) {
								realnum++;
							}
						}
					}
				}
			} else {
				pos = addPos;
			}

		}
		return new int[] { pos, realnum };
	}

	/**
	 * Reports whether a row exists for the path. When one does, it also refreshes the haschild
	 * flag of the row for that path's parent from disk.
	 */
	public boolean hasTreeItemStateByPath(File mul) {
		boolean ret = false;
		FileItem item = getItemForPath(mul.getPath());
		if (item != null) {
			ret = true;
			changeParentState(mul);
		}
		return ret;
	}

	public boolean getTreeItemStateByPath(String path) {
		FileItem item = getItemForPath(path);
		if (item != null) {
			if (item.state == Utils.TYPE_FOLDER_OPENED)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Only sets the row's state; no children are added. setState ignores non-folders, but true is
	 * still returned for any row that is found.
	 */
	public boolean changeTreeItemStateByPath(String path) {
		boolean ret = false;
		FileItem item = getItemForPath(path);
		if (item != null) {
			item.setState(Utils.TYPE_FOLDER_OPENED);
			ret = true;
		}
		return ret;
	}

	public boolean changeTreeItemHaschildByPath(String path) {
		boolean ret = false;
		FileItem item = getItemForPath(path);
		if (item != null) {
			item.haschild = true;
			ret = true;
		}
		return ret;
	}

	/**
	 * 将一个FileItem插入TreeList
	 * 
	 * @param item
	 * @return
	 */
	public boolean insertFileItem(FileItem item) {
		// do-while(false) acts as a block that break can leave early.
		boolean ret = false;
		do {
			if (item == null) {
				break;
			}
			int[] insertpos = calcInsertPosition(item);
			int pi = insertpos[0];
			int inc = insertpos[1];
			if (pi == -1) {
				break;
			} else {
				// Skips past the reference row's span: a parent alone has span 1, so the item then
				// goes directly under its parent.
				pi += inc;
			}

			mList.add(pi, item);
			ret = true;
			break;
		} while (false);
		return ret;
	}

	/**
	 * 根据子文件列表展开或收起当前条目
	 * 
	 * @param listlocal
	 * @return
	 */
	public boolean checkTreeListByFileList(List<FileItem> listlocal) {
		// A null or empty child list changes nothing and returns false, even when the row is
		// expanded and would otherwise collapse.
		boolean result = false;
		do {
			if (listlocal == null || listlocal.isEmpty()) {
				break;
			}
			sortList(listlocal);
			// True means the toggled row shows no children yet, so the sorted list is inserted
			// right after it; otherwise its shown descendants are removed.
			if (checkTreeListByList()) {
				result = mList.addAll(Utils.mTreeListPosition + 1, listlocal);
				break;
			}
			result = removeFileList();

		} while (false);
		return result;
	}

	/**
	 * 检查是否存在子条目
	 * 
	 * @return
	 */
	private boolean checkTreeListByList() {
		// A descendant of Utils.mCurPath in the next row means the toggled row is expanded: it is
		// set closed and false is returned. Otherwise it is set opened and true is returned. Rows
		// without haschild keep their state.
		boolean result = false;
		do {
			int size = mList.size();
			int temp = Utils.mTreeListPosition + 1;
			if (temp < size) {
				if (mList.get(temp)._path
						.startsWith(Utils.mCurPath + "/")) {
					if (Utils.mTreeListPosition > -1
							&& Utils.mTreeListPosition < size) {
						FileItem itemtemp = mList
								.get(Utils.mTreeListPosition);
						if (itemtemp != null) {
							if (itemtemp.haschild) {
								itemtemp.setState(Utils.TYPE_FOLDER_CLOSED);
							}
						}
					}
					break;
				}
			}
			if (Utils.mTreeListPosition > -1
					&& Utils.mTreeListPosition < size) {
				FileItem itemtemp = mList.get(Utils.mTreeListPosition);
				if (itemtemp != null) {
					if (itemtemp.haschild) {
						itemtemp.setState(Utils.TYPE_FOLDER_OPENED);
					}
				}
			}
			result = true;
		} while (false);
		return result;
	}

	@Override
	public void prepareChecking() {
		listToMap();
	}

	private void listToMap() {
		// Null rows are not mapped; when paths repeat, the later row wins.
		mListMap.clear();
		synchronized (mListMap) {
			FileItem item = null;
			int size = mList.size();
			for (int i = 0; i < size; i++) {
				item = mList.get(i);
				if (item != null) {
					mListMap.put(item._path, item);
				}
			}
		}
	}

	/**
	 * 开始检查文件列表
	 */
	@Override
	public void startChecking() {
		// Removal runs first so insertion only walks surviving rows. mListMap must already hold
		// the list, from prepareChecking, because insertion tests presence against it.
		removeNotExistElement();
		insertMissingElement();
	}

	private void removeNotExistElement() {
		FileItem itemTemp = null;
		String pathTemp = null;
		File file = null;
		for (int i = 0; i < mList.size();) {
			itemTemp = mList.get(i);
			if (itemTemp != null) {
				pathTemp = itemTemp._path;
				file = new File(pathTemp);
				// 将不存在的文件或目录删除掉
				if (!file.exists()) {
					int result = remove(file);
					// A result of 1 means rows were removed at i, so the next row has shifted into
					// i and the index must not advance. Results 0 and 2 leave the row in place.
					if (result == 1) {
						continue;
					}
				}
			}
			i++;
		}
	}

	/**
	 * 将已展开条目下缺少的子目录插入列表
	 */
	private void insertMissingElement() {
		FileItem itemTemp = null;
		// The size is re-read on every pass, so rows inserted during the loop are visited too.
		for (int i = 0; i < mList.size(); i++) {
			itemTemp = mList.get(i);
			if (itemTemp != null) {
				if (itemTemp.haschild) {
					if (itemTemp.state == Utils.TYPE_FOLDER_OPENED) {
						File file = new File(itemTemp._path);
						File[] children = file.listFiles();
						if (children != null) {
							for (File child : children) {
								if (!mListMap.containsKey(child.getPath())) {
									FileItem fItem = Utils.mUtilsScanner
											.getFolderItemForPath(child
													.getPath());
									// insertFileItem returns false on a null item, so a child the
									// scanner returns no item for is skipped.
									insertFileItem(fItem);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 将不存在子条目的列表从树形文件列表中删除掉
	 * 
	 * @return
	 */
	public boolean removeFileList() {
		boolean ret = false;
		// pi never advances because each removal shifts the next row into place. A null row counts
		// as part of the subtree and is removed.
		int pi = Utils.mTreeListPosition + 1;
		while (pi < mList.size()) {
			FileItem item = mList.get(pi);
			// 如果已经到达父条目的末尾了，直接跳出
			if (item != null && !item._path.startsWith(Utils.mCurPath + "/")) {
				break;
			} else {
				FileItem temp = this.remove(pi);
				if (temp != null) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * An open folder with children has its descendants right after it, so the list is scanned and
	 * every row equal to or under its path is dropped along with its map entry. The later
	 * mList.remove(item) may then find nothing, but result is already true. Other rows lose only
	 * themselves.
	 */
	public boolean remove(FileItem item) {
		boolean result = false;
		if (item != null) {
			String path = item._path;

			if (item.haschild && item.state == Utils.TYPE_FOLDER_OPENED) {
				for (int i = 0; i < mList.size();) {
					FileItem temp = mList.get(i);
					if (temp != null) {
						if (temp._path.equals(path)
								|| temp._path.startsWith(path + "/")) {
							String key = temp._path;
							FileItem rem = mList.remove(i);
							if (rem != null) {
								synchronized (mListMap) {
									mListMap.remove(key);
									result = true;
								}
							}
							continue;
						}
					}
					i++;
				}
			}

			if (mList.remove(item)) {
				synchronized (mListMap) {
					mListMap.remove(path);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns 1 when rows were removed, 2 when none were but the parent's haschild flag changed,
	 * and 0 otherwise. The parent is rechecked whenever the list is non-empty.
	 */
	public int remove(File file) {
		int result = 0;
		if (file != null && !mList.isEmpty()) {
			String path = file.getPath();
			FileItem item = getItemForPath(path);
			boolean res = remove(item);
			boolean resu = changeParentState(file);
			if (res) {
				result = 1;
			} else if (resu) {
				result = 2;
			}
		}
		return result;
	}

	/**
	 * Recomputes the first row whose path equals the file's parent; j always equals i. Returns
	 * false when no such row is shown.
	 */
	private boolean changeParentState(File file) {
		int maxi = mList.size();
		FileItem temp = null;
		int j = 0;
		String filePath = null;
		String parentPath = null;
		for (int i = 0; i < maxi; i++) {
			temp = mList.get(i);
			if (temp != null) {
				filePath = temp._path;
				if (filePath != null) {
					parentPath = file.getParent();
					if (parentPath != null) {
						if (filePath.equals(parentPath)) {
							return reCalcParentItemState(j);
						}
					}
				}
			}
			j++;
		}
		return false;
	}

	/**
	 * Writes state directly rather than through setState, so a childless row becomes TYPE_FOLDER
	 * whatever its type. The return value reflects only a change of haschild.
	 */
	private boolean reCalcParentItemState(int position) {
		boolean change = false;
		FileItem item = null;
		if (position >= 0 && position < mList.size()) {
			item = mList.get(position);
			if (item != null) {
				File tmp = new File(item._path);
				boolean oldstat = item.haschild;
				item.haschild = Utils.mUtilsScanner.hasChildForFile(tmp);
				if (oldstat != item.haschild) {
					change = true;
				}
				if (!item.haschild) {
					item.state = Utils.TYPE_FOLDER;
				}
			}
		}
		return change;
	}

	private void calcMaxHorizontalScroll() {
		// Example: with ScreenWidth 480 the floor is 120. With mTopsidePath "/mnt/sdcard" (3
		// segments), "/mnt/sdcard/a/b/c" (6 segments) gives 3*20+80 = 140, which becomes the
		// maximum.
		Utils.mMaxHorizontalScroll = Utils.ScreenWidth / 4;
		int len = Utils.mTopsidePath.split("/").length;
		if (len == 0) {
			len = 1;
		}
		Iterator<FileItem> it = mList.iterator();

		while (it.hasNext()) {
			FileItem item = it.next();
			if (item != null) {
				String path = item._path;
				int templen = path.split("/").length;
				int temp = (templen - len) * 20 + Utils.ScreenWidth / 6;
				if (temp > Utils.mMaxHorizontalScroll) {
					Utils.mMaxHorizontalScroll = temp;
				}
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Recomputed after every data change so the limit follows the deepest row now shown.
		super.notifyDataSetChanged();
		calcMaxHorizontalScroll();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Out-of-range positions return null instead of a view.
		if (position < 0 || position >= mList.size()) {
			return null;
		}
		final TreeListViewHolder holder;
		FileItem item = null;

		// New rows cache their icon and name views in the tag, so recycled rows skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_tree_row_item, null);
			holder = new TreeListViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (TreeListViewHolder) convertView.getTag();
		}
		item = mList.get(position);
		if (item != null) {
			if (item._display_name != null) {
				holder.name.setText(item._display_name);
			}

			// The storage root always gets its own icon, whatever its child state.
			if (item._path.equals(Utils.LONG_SDCARD_PATH)) {
				holder.icon.setImageResource(R.drawable.sdcard);
			} else if (item.haschild) {
				if (item.state == Utils.TYPE_FOLDER_OPENED) {
					holder.icon.setImageResource(R.drawable.folder_open);
				} else {
					holder.icon.setImageResource(R.drawable.folder_close);
				}
			} else {
				holder.icon.setImageResource(R.drawable.folder);
			}
			// The current row is highlighted unless it is the only row.
			if (item._path.equals(Utils.mCurPath) && mList.size() != 1) {
				convertView
						.setBackgroundResource(R.drawable.email_inbox_line_center);
			} else {
				convertView
						.setBackgroundResource(R.drawable.list_selector_background);
			}
			// The indent is 20 pixels per path segment below Utils.mTopsidePath. "/" splits to an
			// empty array, hence the guards to 1.
			int len = item._path.split("/").length;
			int curlen = Utils.mTopsidePath.split("/").length;
			if (len == 0) {
				len = 1;
			}
			if (curlen == 0) {
				curlen = 1;
			}
			convertView.setPadding(20 * (len - curlen), 0, 0, 0);
		}
		return convertView;
	}

	class TreeListViewHolder {
		public ImageView icon;
		public TextView name;
	}
}
