/*
 * Starts SearchResultActivity the way an ACTION_SEARCH would and checks its results. It covers
 * which files match, the title count, whether the list or the grid is used, each row's actions,
 * and waiting for the media scanner. search starts MyFiles first when needed, because MyFiles
 * reads the settings into Utils that the search then uses. waitForResults polls until the title
 * shows the count followed by the result-number text, which marks the end of the background
 * search.
 */
package com.obvilor.myfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * Jobs S1 to S4: SearchResultActivity, started by ACTION_SEARCH.
 */
public class SearchTest extends Host {
	/**
	 * Each search call replaces these with the newest result screen, its results view and its
	 * title.
	 */
	private SearchResultActivity mSearch;
	private AbsListView mResults;
	private TextView mTitle;

	/** Searches from MyFiles, which has read the settings into Utils. */
	private void search(String query) {
		// Only the first search starts MyFiles, so settings changed and resumed in between carry
		// over to later searches.
		if (mMyFiles == null) {
			startMyFiles();
		}
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		mSearch = start(SearchResultActivity.class, intent).get();
		mResults = (AbsListView) mSearch.findViewById(
				Utils.mViewStyle.equals(Utils.VALUE_GRID_STYLE) ? R.id.search_gridview : R.id.search_listview);
		mTitle = (TextView) mSearch.findViewById(R.id.search_result_title);
	}

	private void waitForResults(int count) {
		// For a count of 2, the title must read "2" followed by the search_result_number_of_file
		// string.
		runUntil(() -> mTitle.getText().toString().equals(count + mSearch.getString(R.string.search_result_number_of_file)));
	}

	@Test
	public void aNameSearchFindsFilesUnderTheCurrentFolderAndKeepsTheQuery() throws Exception {
		file("docs/report.txt", "r");
		file("docs/old/Report-2.txt", "r2");
		file("other.txt", "o");
		search("report");
		// report.txt and old/Report-2.txt match without regard to case anywhere under the current
		// folder; other.txt doesn't.
		waitForResults(2);
		assertEquals(Arrays.asList("report.txt", "Report-2.txt"), names(mResults));
		// The query is stored as one recent query, and this is written after the results appear.
		runUntil(() -> recentQueries() == 1);
	}

	@Test
	public void anEmptyQuerySearchesNothing() throws Exception {
		file("other.txt", "o");
		search("");
		// After a second of main-looper time, an empty query has produced no rows, a blank title
		// and no dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, mResults.getCount());
		assertEquals("", mTitle.getText().toString());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theSearchModeSettingSearchesByTypeOrCaseSensitively() throws Exception {
		file("a/Report.txt", "r");
		file("b.jpg", "b");
		file("report.png", "c");
		startMyFiles();
		mMyFiles.getSharedPreferences(Utils.SHARED_NAME, 0).edit().putString(Utils.SHARED_KEY_SEARCH_MODE, "type").commit();
		// Search mode "type", read on resume, makes txt,jpg match b.jpg and a/Report.txt but not
		// report.png.
		mController.pause().resume();
		search("txt,jpg");
		waitForResults(2);
		assertEquals(Arrays.asList("b.jpg", "Report.txt"), names(mResults));

		mMyFiles.getSharedPreferences(Utils.SHARED_NAME, 0).edit().putString(Utils.SHARED_KEY_SEARCH_MODE, "case").commit();
		// Case mode leaves report.png out, so Report matches only Report.txt.
		mController.pause().resume();
		search("Report");
		waitForResults(1);
		assertEquals(Arrays.asList("Report.txt"), names(mResults));
	}

	@Test
	public void resultsShowAsAGridWhenTheViewStyleSaysSo() throws Exception {
		file("report.txt", "r");
		startMyFiles();
		// Switching MyFiles to grid sets Utils.mViewStyle, so search binds search_gridview.
		menu(mMyFiles, R.string.menu_grid);
		search("report");
		waitForResults(1);
		assertEquals(Arrays.asList("report.txt"), names(mResults));
	}

	@Test
	public void aResultOpensAndALongPressOffersItsActions() throws Exception {
		File report = file("report.txt", "12345");
		file("report.md", "readme");
		search("report");
		waitForResults(2);
		click(mResults, "report.txt");
		// Clicking a result opens it with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, shadowOf(mSearch).getNextStartedActivity().getAction());

		// root may write to any file, so the row stands for one that the scanner found read-only
		((FileItem) mResults.getAdapter().getItem(row(mResults, "report.md"))).access = Utils.ACCESS_READ_ONLY;
		longClick(mResults, "report.md");
		// A read-only row offers two long-press actions.
		assertEquals(2, latestDialog().getListView().getCount());
		latestDialog().dismiss();

		longClick(mResults, "report.txt");
		// A read-write row offers three, and index 2 shows details that end with the access label
		// and the path.
		assertEquals(3, latestDialog().getListView().getCount());
		choose(2);
		String details = shadowOf(latestDialog()).getMessage().toString();
		assertTrue(details, details.startsWith("Type: txt\nSize: 5 B\nModified: "));
		assertTrue(details, details.endsWith("\nAccess: Read and write\nPath: " + report.getPath()));
		latestDialog().dismiss();

		longClick(mResults, "report.txt");
		// Index 1 deletes after confirmation. The row leaves the results and the title count drops
		// to 1.
		choose(1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(report.exists());
		assertEquals(Arrays.asList("report.md"), names(mResults));
		assertEquals("1" + mSearch.getString(R.string.search_result_number_of_file), mTitle.getText().toString());
	}

	@Test
	public void eachResultScreenBuildsItsRowsWithItsOwnContext() throws Exception {
		file("report.txt", "r");
		search("report");
		waitForResults(1);
		SearchResultActivity first = mSearch;
		AbsListView firstResults = mResults;
		search("report");
		waitForResults(1);
		// After a second search, the first screen's adapter still builds its rows with the first
		// activity as their context.
		assertEquals(first, firstResults.getAdapter().getView(0, null, firstResults).getContext());
	}

	@Test
	public void aSearchStartedWhileTheScannerRunsWaitsForItToFinish() throws Exception {
		file("report.txt", "r");
		// Robolectric registers the manifest's receivers by their actions alone, so
		// StorageReceiver hears a media broadcast only without its file: data.
		broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		// The mounted broadcast sets Utils.isScanning, and the search started next must wait for
		// the scan.
		assertTrue(Utils.isScanning);
		search("report");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// While the scan runs, the search shows a dialog and holds back its results.
		assertEquals(0, mResults.getCount());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// When the scanner finishes, the search runs and its dialog closes.
		broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
		waitForResults(1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
