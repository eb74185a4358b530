/*
 * Sets accessibility semantics for a recent-query pill. The content description is always set,
 * while the selected flag and the state label are set only when recentQuery matches query ignoring
 * case.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription

internal class SearchHeroRecentQuerySemantics(
    private val recentQueryDescription: String,
    private val recentQuery: String,
    private val query: String,
    private val selectedStateLabel: String
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = recentQueryDescription
        // This is the same case-insensitive test the pill uses to look selected. On a mismatch,
        // selected is left unset rather than written as false.
        if (recentQuery.equals(query, ignoreCase = true)) {
            semantics.selected = true
            semantics.stateDescription = selectedStateLabel
        }
    }
}
