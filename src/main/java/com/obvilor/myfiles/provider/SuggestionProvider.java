package com.obvilor.myfiles.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that SearchResultActivity saves and Utils.clearSearchHistory
 * clears.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

	public SuggestionProvider() {
		setupSuggestions("com.obvilor.myfiles.provider.SuggestionProvider", DATABASE_MODE_QUERIES);
	}
}
