/*
 * Drops cached focus requesters for category ids that no longer appear in the current categories.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.ui.focus.FocusRequester

internal suspend fun pruneCategoryFocusRequesters(
    categoryFocusRequesters: MutableMap<Long, FocusRequester>,
    uiState: () -> HomeUiState
) {
    val activeIds = uiState().categories.mapTo(linkedSetOf()) { it.id }
    // Removing keys from the keys view also removes their map entries.
    categoryFocusRequesters.keys.retainAll(activeIds)
}
