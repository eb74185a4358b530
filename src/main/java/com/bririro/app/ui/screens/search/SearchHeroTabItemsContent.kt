/*
 * Renders one search tab pill in a lazy list row. It reads the tab at the index, shows its
 * localized title and marks it selected when it equals selectedTab. It also attaches a remembered
 * select action and the tab semantics.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics

internal class SearchHeroTabItemsContent(
    private val items: List<SearchTab>,
    private val selectedTab: SearchTab,
    private val onTabSelected: (SearchTab) -> Unit,
    private val selectedStateLabel: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val tab = items[index]
        // The select action is remembered per callback and tab, so recompositions reuse the same
        // instance.
        SearchPill(
            stringResource(tab.titleRes),
            tab == selectedTab,
            remember(onTabSelected, tab) { SelectSearchTabAction(onTabSelected, tab) },
            Modifier.semantics(properties = SearchHeroTabSemantics(tab, selectedTab, selectedStateLabel))
        )
    }
}
