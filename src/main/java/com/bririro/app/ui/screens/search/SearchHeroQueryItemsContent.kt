/*
 * Renders one recent-query pill in a lazy list row. It reads the query at the index, builds its
 * localized accessibility description, and gives SearchPill the text, a selected flag, a
 * remembered click action and a semantics modifier.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import com.bririro.app.R

internal class SearchHeroQueryItemsContent(
    private val items: List<String>,
    private val currentQuery: String,
    private val onRecentQuerySelected: (String) -> Unit,
    private val selectedStateLabel: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val recentQuery = items[index]
        val recentQueryDescription = stringResource(R.string.a11y_recent_search, recentQuery)
        // The pill is selected when its text equals currentQuery ignoring case, so "Cats" is
        // selected while "cats" is typed. The action is remembered per callback and query.
        SearchPill(
            recentQuery,
            recentQuery.equals(currentQuery, ignoreCase = true),
            remember(onRecentQuerySelected, recentQuery) { SelectRecentQueryAction(onRecentQuerySelected, recentQuery) },
            Modifier.semantics(properties = SearchHeroRecentQuerySemantics(recentQueryDescription, recentQuery, currentQuery, selectedStateLabel))
        )
    }
}
