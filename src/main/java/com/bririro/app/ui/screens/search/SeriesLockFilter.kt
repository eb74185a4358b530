/*
 * Decides whether a series is locked by passing its category ID, adult flag and user-protection
 * flag to isLocked, together with the search UI state holder.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.runtime.State
import com.bririro.domain.model.Series

internal class SeriesLockFilter(private val uiState: State<SearchUiState>) : (Series) -> Boolean {
    override fun invoke(seriesItem: Series): Boolean =
        isLocked(uiState, seriesItem.categoryId, seriesItem.isAdult, seriesItem.isUserProtected)
}
