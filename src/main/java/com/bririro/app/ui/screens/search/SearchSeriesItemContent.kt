/*
 * Draws one lazy-list item of series results: the row at the given index, with each series' lock
 * read through SeriesLockFilter from the current search state. A click on a locked series stores
 * it in pendingSeries and opens the PIN dialog owned by the search screen; otherwise onSeriesClick
 * runs. A long press fills the shared action states through showSeriesActions.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series

/**
 * Draws one row of the series grid; each entry of items is one row.
 */
internal class SearchSeriesItemContent(private val items: List<List<Series>>, private val uiState: State<SearchUiState>, private val onSeriesClick: (Series) -> Unit, private val pendingSeries: MutableState<Series?>, private val showPinDialog: MutableState<Boolean>, private val actionsChannel: MutableState<Channel?>, private val actionsMovie: MutableState<Movie?>, private val actionsSeries: MutableState<Series?>, private val actionsIsFavorite: MutableState<Boolean>, private val showActionsDialog: MutableState<Boolean>) {
    /**
     * SearchScreen calls this from its items block with that block's scope and the row index.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must be a valid row position in items.
        val row = items[index]
        // A restricted series is parked and the PIN dialog shown instead of opening it; a long
        // press opens the actions.
        SearchSeriesGridRow(row = row, uiState = SeriesLockFilter(uiState), onClick = {series: Series, categoryRestricted: Boolean ->
            if (categoryRestricted) { pendingSeries.value = series; showPinDialog.value = true } else { onSeriesClick(series) }
        }, onLongClick = { s -> showSeriesActions(actionsChannel, actionsMovie, actionsSeries, actionsIsFavorite, showActionsDialog, s) })
    }
}
