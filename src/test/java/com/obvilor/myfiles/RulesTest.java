/*
 * Tests the rules beneath the screen jobs directly. They cover FileItemSorter's order under the
 * sort-style and direction settings, SearchFilter matching by name or by extension with or without
 * case, icons chosen by MIME type, access flags, and the scanning flag that media broadcasts set.
 * The sort and search settings are static Utils fields that the tests change, so they are restored
 * after each test.
 */
package com.obvilor.myfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.common.SearchFilter;
import com.obvilor.myfiles.service.UtilsService;
import com.obvilor.myfiles.utils.FileItemSorter;
import com.obvilor.myfiles.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules that the jobs rest on: the pane's order, search matching, icons by type, access
 * and the storage states that StorageReceiver tracks.
 */
public class RulesTest extends Host {

	@After
	public void restoreSortSettings() {
		Utils.mSortStyle = Utils.FOLDER_AT_TOP;
		Utils.mAscDesSort = Utils.ASC_SORT;
		Utils.isSearchByType = false;
		Utils.isCaseSensitive = false;
	}

	/**
	 * Builds a read-write item under the path /s. A folder gets an empty extension and a file gets
	 * the one Utils.getExtension takes from its name.
	 */
	private static FileItem item(String name, int type, long size, long modified) {
		return new FileItem("/s/" + name, name, type, type == Utils.TYPE_FOLDER ? "" : Utils.getExtension(name), null, false, Utils.ACCESS_READ_WRITE, modified, size);
	}

	/**
	 * Sorts a copy of the items with a FileItemSorter for the given key and returns their display
	 * names in order.
	 */
	private static List<String> sorted(String sortBy, FileItem... items) {
		List<FileItem> list = new ArrayList<FileItem>(Arrays.asList(items));
		Collections.sort(list, new FileItemSorter(sortBy));
		List<String> names = new ArrayList<String>();
		for (FileItem item : list) {
			names.add(item._display_name);
		}
		return names;
	}

	@Test
	public void sortingKeepsFoldersFirstOrMixesThemAsTheSettingsSay() {
		// m is the folder; a.zip is larger (900) and older (10), while z.txt is smaller (5) and
		// newer (90).
		FileItem folder = item("m", 2, 4096, 50);
		FileItem big = item("a.zip", 1, 900, 10);
		FileItem small = item("z.txt", 1, 5, 90);
		// With folders at the top, m always leads. The files are ordered by name, by type (txt
		// before zip), by modified time (10 before 90) or by size (5 before 900).
		assertEquals(Arrays.asList("m", "a.zip", "z.txt"), sorted("name", big, small, folder));
		assertEquals(Arrays.asList("m", "z.txt", "a.zip"), sorted("type", big, small, folder));
		assertEquals(Arrays.asList("m", "a.zip", "z.txt"), sorted("modified", small, folder, big));
		assertEquals(Arrays.asList("m", "z.txt", "a.zip"), sorted("size", big, small, folder));

		Utils.mSortStyle = Utils.MIXED_SORT;
		// In mixed style the folder sorts among the files: m falls between a.zip and z.txt by
		// name, and at time 50 it sits between 10 and 90.
		assertEquals(Arrays.asList("a.zip", "m", "z.txt"), sorted("name", small, folder, big));
		assertEquals(Arrays.asList("a.zip", "m", "z.txt"), sorted("modified", small, folder, big));
		Utils.mAscDesSort = Utils.DES_SORT;
		assertEquals(Arrays.asList("z.txt", "m", "a.zip"), sorted("name", big, folder, small));
		// Sorted by size descending, 900 comes before 5 and the folder comes last, even though its
		// item size is 4096.
		assertEquals(Arrays.asList("a.zip", "z.txt", "m"), sorted("size", folder, small, big));
		Utils.mSortStyle = Utils.FOLDER_AT_TOP;
		// Folders at the top with descending order keeps m first and reverses only the files.
		assertEquals(Arrays.asList("m", "z.txt", "a.zip"), sorted("name", big, folder, small));
		assertEquals(Arrays.asList("m", "a.zip", "z.txt"), sorted("type", small, folder, big));
	}

	@Test
	public void theSearchFilterMatchesNamesOrExtensionsInTheCaseTheModeSays() throws Exception {
		File upper = file("Report.TXT", "r");
		File lower = file("notes.txt", "n");
		// Name mode matches a substring without regard to case, so "rep" is found in Report.TXT
		// but not in notes.txt.
		assertTrue(new SearchFilter("rep").accept(upper));
		assertFalse(new SearchFilter("rep").accept(lower));
		// A file that doesn't exist never matches, even when its name does.
		assertFalse(new SearchFilter("rep").accept(new File(mRoot, "report.gone")));
		Utils.isCaseSensitive = true;
		assertFalse(new SearchFilter("rep").accept(upper));

		Utils.isSearchByType = true;
		// Type mode takes a comma-separated list of extensions under the current case rule: TXT
		// matches Report.TXT, but matches notes.txt only once case is ignored.
		assertTrue(new SearchFilter("TXT,jpg").accept(upper));
		assertFalse(new SearchFilter("TXT,jpg").accept(lower));
		Utils.isCaseSensitive = false;
		assertTrue(new SearchFilter("TXT,jpg").accept(lower));
		// List entries are not trimmed, so " jpg" with its leading space doesn't match p.jpg.
		assertFalse(new SearchFilter("txt, jpg").accept(file("p.jpg", "p")));
		// A name whose only dot comes first has no extension.
		assertEquals("", Utils.getExtension(".nomedia"));
	}

	@Test
	public void eachKnownTypeGetsItsIconAndAnUnknownOneNone() {
		// video/mp4 has its own icon, while other video types share one. CSV falls back to the
		// text icon, APKs use the platform's default app icon, a null type maps to ic_vnote_thumb,
		// and an unmapped type such as zip returns -1.
		assertEquals(R.drawable.ic_mp4_thumb, Utils.getResourcesFromMimeType("video/mp4"));
		assertEquals(R.drawable.ic_video_thumb, Utils.getResourcesFromMimeType("video/3gpp"));
		assertEquals(R.drawable.ic_music_thumb, Utils.getResourcesFromMimeType("application/ogg"));
		assertEquals(R.drawable.ic_doc_thumb, Utils.getResourcesFromMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
		assertEquals(R.drawable.ic_html_thumb, Utils.getResourcesFromMimeType("text/html"));
		assertEquals(R.drawable.ic_txt_thumb, Utils.getResourcesFromMimeType("text/csv"));
		assertEquals(android.R.drawable.sym_def_app_icon, Utils.getResourcesFromMimeType("application/vnd.android.package-archive"));
		assertEquals(R.drawable.ic_vnote_thumb, Utils.getResourcesFromMimeType(null));
		assertEquals(-1, Utils.getResourcesFromMimeType("application/zip"));
	}

	@Test
	public void accessCombinesReadAndWriteAndAMissingFileHasNone() throws Exception {
		File file = file("a.txt", "a");
		assertEquals(Utils.ACCESS_READ_WRITE, Utils.getAccess(file));
		// A missing file has no access at all, and the scanner has no item for its path.
		assertEquals(Utils.ACCESS_NOTHING, Utils.getAccess(new File(mRoot, "gone.txt")));
		assertEquals(null, Utils.mUtilsScanner.getItemForPath(new File(mRoot, "gone.txt").getPath()));
		// getAccessName turns an access flag into its label from the app's resources.
		assertEquals("Read only", Utils.getAccessName(RuntimeEnvironment.getApplication(), Utils.ACCESS_READ_ONLY));
	}

	@Test
	public void storageStatesStartAndEndTheScan() {
		// A media-checking broadcast starts the scan and scanner-finished ends it.
		broadcast(new Intent(Intent.ACTION_MEDIA_CHECKING));
		assertTrue(Utils.isScanning);
		broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
		assertFalse(Utils.isScanning);
		// Before the storage state changes, an unmount broadcast sets isScanning.
		broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
		assertTrue(Utils.isScanning);

		UtilsService.mMountedInService = true;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With the service marked as mounted and the state really unmounted, the same broadcast
		// clears both isScanning and mMountedInService.
		broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
		assertFalse(Utils.isScanning);
		assertFalse(UtilsService.mMountedInService);
	}
}
