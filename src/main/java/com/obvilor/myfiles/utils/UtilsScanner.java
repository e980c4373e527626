/*
 * Walks a directory tree and collects files whose name contains a keyword, or whose extension is
 * in a requested set. Each hit becomes a FileItem appended to a caller-supplied list, and a
 * message is posted to a Handler. Shared flags in Utils choose the search mode, case sensitivity
 * and whether dot-prefixed names are skipped. A search needs preparedSearch first, which stores
 * the list, the handler and the normalized keyword or extension set, then searchInNative. The
 * remaining public methods build FileItem descriptions for one path or for a directory's entries.
 */
package com.obvilor.myfiles.utils;

import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.obvilor.myfiles.SearchResultActivity;
import com.obvilor.myfiles.common.FileItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class UtilsScanner {

    private String strKeyWord = "";
    /**
     * Used as a set: each key maps to itself. Keys are already lowercased when the search is
     * case-insensitive, so lookups only need to lowercase the file's extension.
     */
    private HashMap<String, String> Extensions = new HashMap<String, String>();

    private List<FileItem> mList;
    private Handler mHandler;

    /**
     * The inner client writes hits into the outer mList and notifies mHandler, so both must be set
     * by preparedSearch before a walk.
     */
    private ScannerClient mClient = new MyFileScannerClient();


    public void preparedSearch(Handler handler, List<FileItem> list,
                               String mSearchStrKeyWord) {
        // State is always cleared first, so a null list or an empty keyword leaves nothing
        // prepared, and a later searchInNative does nothing.
        cleanSearchInfo();

        if (list != null && mSearchStrKeyWord != null && mSearchStrKeyWord.length() > 0) {
            mList = list;
            mHandler = handler;

            if (Utils.isSearchByType) {
                // Splitting is on bare commas with no trimming: "JPG, png" in case-insensitive
                // mode gives the keys "jpg" and " png". An inner empty piece, as in "a,,b", adds
                // "", which matches files whose names have no dot or end in a dot.
                String[] exts = mSearchStrKeyWord.split(",");
                if (exts != null) {
                    int length = exts.length;
                    for (int i = 0; i < length; i++) {
                        String element = null;
                        if (Utils.isCaseSensitive) {
                            element = exts[i];
                        } else {
                            element = exts[i].toLowerCase();
                        }
                        Extensions.put(element, element);
                    }
                }
            } else {
                if (!Utils.isCaseSensitive) {
                    strKeyWord = mSearchStrKeyWord.toLowerCase();
                } else {
                    strKeyWord = mSearchStrKeyWord;
                }
            }
        }
    }

    /**
     * search files under the given path
     */
    public void searchInNative(String path) {
        // Stores the start time in the shared Utils.start before the walk begins.
        Utils.start = System.currentTimeMillis();
        //search by type
        if (Utils.isSearchByType) {
            // The mode flag is read again here. If Utils.isSearchByType changed since
            // preparedSearch, the state for this mode is empty and no walk runs.
            if (!Extensions.isEmpty()) {
                processDirectorySearchByType(new File(path));
            }
        } else {
            //search by file name
            if (strKeyWord.length() > 0) {
                processDirectory(new File(path));
            }
        }
    }

    public void cleanSearchInfo() {
        strKeyWord = "";
        Extensions.clear();
        mHandler = null;
        mList = null;
    }

    /**
     * strKeyWord was lowercased in preparedSearch for case-insensitive searches, so only the file
     * name is lowered here. For example, "Report.PDF" becomes "report.pdf", which contains
     * "report".
     */
    private boolean accept(String fileNameStr) {
        if (Utils.isCaseSensitive) {
            return (fileNameStr.contains(strKeyWord));
        } else {
            return (fileNameStr.toLowerCase().contains(strKeyWord));
        }
    }

    private boolean exteaccept(String fileExt) {
        if (Utils.isCaseSensitive) {
            return Extensions.containsKey(fileExt);
        } else {
            return Extensions.containsKey(fileExt.toLowerCase());
        }
    }

    /**
     * search file from the given root path
     *
     * @param dir the root of search path
     * @return 0:search succeed ; -1:error the parameter or search path
     */
    private int processDirectorySearchByType(File dir) {
        // Returns -1 without walking when the root is null, missing or not a directory. Otherwise
        // it returns the walk's result and calls updateFileList once, after the whole tree is
        // done.
        int result = -1;
        /* TODO Do we need to check the parameter twice?*/
        if (!((dir == null) || (!dir.exists()) || (!dir.isDirectory()))) {
            result = doProcessDirectorySearchByType(dir);
            mClient.updateFileList();
        }
        return result;
    }

    private int doProcessDirectorySearchByType(File dir) {
        int result = -1;
        if (dir != null && dir.exists()) {
            // listFiles yields null for an unreadable directory. The result then stays -1, and the
            // recursive callers ignore it, so such a subtree is just skipped.
            File[] filesArray = dir.listFiles();
            if (filesArray != null) {
                for (File f : filesArray) {
                    // Skips entries that vanished between listing and inspection.
                    if (f == null || !f.exists()) {
                        continue;
                    }
                    String fileNameStr = f.getName();
                    // A skipped directory name means its whole subtree is never visited.
                    if (!ignorePoint(fileNameStr)) {
                        if (f.isDirectory()) {
                            doProcessDirectorySearchByType(f);
                        } else {
                            String fileExt = "";
                            // The extension is the text after the last dot: "a.tar.gz" gives "gz",
                            // "Makefile" gives "", and "name." gives "".
                            int dotPos = fileNameStr.lastIndexOf(".");
                            if (0 <= dotPos) {
                                fileExt = fileNameStr.substring(dotPos + 1);
                            }
                            if (exteaccept(fileExt)) {
                                // TYPE_FILE marks a plain file; directories are only descended
                                // into, never reported.
                                mClient.handleFileItemByType(f, fileNameStr, fileExt, Utils.TYPE_FILE);
                            }
                        }
                    }
                }
                result = 0;
            }
        }

        return result;
    }

    /**
     * search file from the given root path
     *
     * @param dir the root path
     * @return 0:search succeed ; -1:error the parameter or search path
     */
    private int processDirectory(File dir) {
        // Same contract as the by-type entry point: -1 for a bad root, and one updateFileList call
        // after the full walk.
        int result = -1;
        /* TODO Do we need to check the parameter twice?*/
        if (!((dir == null) || (!dir.exists()) || (!dir.isDirectory()))) {
            result = doProcessDirectory(dir);
            mClient.updateFileList();
        }

        return result;
    }

    private int doProcessDirectory(File dir) {
        int result = -1;
        if (dir != null && dir.exists()) {
            File[] filesArray = dir.listFiles();
            if (filesArray != null) {
                for (File f : filesArray) {
                    if (f == null || !f.exists()) {
                        continue;
                    }
                    String fileNameStr = f.getName();
                    if (!ignorePoint(fileNameStr)) {
                        if (f.isDirectory()) {
                            doProcessDirectory(f);
                        } else {
                            // The name test comes before the extension is split off, so the
                            // keyword can match the extension too. For example, "pdf" matches
                            // "x.pdf".
                            if (accept(fileNameStr)) {
                                String fileExt = "";
                                int dotPos = fileNameStr.lastIndexOf(".");
                                if (0 <= dotPos) {
                                    fileExt = fileNameStr.substring(dotPos + 1);
                                }
                                mClient.handleFileItem(f, fileNameStr, fileExt, Utils.TYPE_FILE);
                            }
                        }
                    }
                }
                result = 0;
            }
        }

        return result;
    }


    private boolean ignorePoint(String filename) {
        // Returns true, meaning skip, only when Utils.isIgnorePoint is false and the name starts
        // with a dot.
        return (!Utils.isIgnorePoint) && filename.startsWith(".");
    }

    /**
     * True only when Utils.isShowFolderList is set and at least one non-skipped subdirectory
     * exists; plain files don't count. The loop stops at the first match. For a non-directory,
     * listFiles gives null and the result is false.
     */
    public boolean hasChildForFile(File file) {
        boolean hasChild = false;
        if (Utils.isShowFolderList) {
            File[] filesArray = file.listFiles();
            if (filesArray != null) {
                for (File f : filesArray) {
                    if (!ignorePoint(f.getName())) {
                        if (f.isDirectory()) {
                            hasChild = true;
                            break;
                        }
                    }
                }
            }
        }

        return hasChild;
    }

    public FileItem getItemForFile(File file) {
        FileItem item = null;
        if (file != null) {
            // Returns null only when the file both doesn't exist and can't be read.
            if (!file.exists() && !file.canRead()) {
                return null;
            }
            String path = file.getPath();
            String name = file.getName();
            if (ignorePoint(name)) {
                return null;
            }
            // 2: folder, 1: file
            int type = file.isDirectory() ? Utils.TYPE_FOLDER : Utils.TYPE_FILE;
            String extension = "";
            if (type == Utils.TYPE_FILE) {
                // The extension is lowercased so the MimeTypeMap lookup matches. Folders keep "",
                // and an unknown extension gives a null mime type.
                extension = Utils.getExtension(path).toLowerCase();
            }
            String mimeType = MimeTypeMap.getSingleton().
                    getMimeTypeFromExtension(extension);
            // Computed for plain files too, where it comes out false.
            boolean hasChild = hasChildForFile(file);
            int access = Utils.getAccess(file);
            long lastModified = file.lastModified();
            long size = file.length();
            item = new FileItem(path, name, type, extension, mimeType, hasChild, access, lastModified, size);
        }
        return item;
    }

    public FileItem getFolderItemForFile(File file) {
        FileItem item = null;
        if (file != null) {
            // Returns null for anything that isn't a directory, so callers can't get a file entry
            // from this path.
            if (!file.isDirectory()) {
                return null;
            }
            String path = file.getPath();
            String name = file.getName();
            if (ignorePoint(name)) {
                return null;
            }
            int type = Utils.TYPE_FOLDER;
            boolean hasChild = hasChildForFile(file);
            int access = Utils.getAccess(file);
            long lastModified = file.lastModified();
            long size = file.length();
            // Folders carry an empty extension and a null mime type.
            item = new FileItem(path, name, type, "", null, hasChild, access, lastModified, size);
        }
        return item;
    }

    public FileItem getFolderItemForPath(String path) {
        return getFolderItemForFile(new File(path));
    }

    public FileItem getItemForPath(String path) {
        return getItemForFile(new File(path));
    }

    /**
     * Appends to the given list without clearing it. Nothing is added when the path isn't a
     * readable directory.
     */
    public void createListItemForPath(List<FileItem> list, String path) {
        if (list != null) {
            File file = new File(path);
            if (!file.isDirectory() || !file.canRead()) {
                return;
            }
            File[] filesArray = file.listFiles();
            if (filesArray != null) {
                for (File f : filesArray) {
                    // Only entries for which Utils.isBlackBox returns true are kept; every other
                    // entry is skipped.
                    if (!Utils.isBlackBox(f.getPath())) {
                        continue;
                    }
                    // Entries that getItemForFile rejects, such as skipped dot names, yield null
                    // and are left out.
                    FileItem item = getItemForFile(f);
                    if (item != null) {
                        list.add(item);
                    }
                }
            }
        }
    }

    /**
     * the file scanner client, or called observer.
     */
    private class MyFileScannerClient implements ScannerClient {

        /**
         * handle the file item, which found by the searcher engine
         */
        @Override
        public void handleFileItemByType(File f, String name, String fileext, int type) {
            // After cleanSearchInfo, mList is null and hits are dropped. Search hits always get
            // hasChild false, since only files are reported.
            if (mList != null) {
                mList.add(new FileItem(f.getPath(), name, type, fileext.toLowerCase(),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileext.toLowerCase()),
                        false, Utils.getAccess(f), f.lastModified(), f.length()));
                // Without a handler, items are still collected, but nobody is told as they arrive.
                if (mHandler != null) {
                    // UPDATE_SEARCH is sent once per hit, after the item is already in the list.
                    mHandler.sendMessage(mHandler.obtainMessage(SearchResultActivity.UPDATE_SEARCH));
                }
            }
        }

        /**
         * Builds and reports each item exactly like handleFileItemByType; only the caller differs.
         */
        @Override
        public void handleFileItem(File f, String name, String fileext, int type) {
            if (mList != null) {
                mList.add(new FileItem(f.getPath(), name, type, fileext.toLowerCase(),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileext.toLowerCase()),
                        false, Utils.getAccess(f), f.lastModified(), f.length()));
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(SearchResultActivity.UPDATE_SEARCH));
                }
            }
        }

        /**
         * to call the update file list, when finish the searching
         */
        @Override
        public void updateFileList() {
        }
    }
}
