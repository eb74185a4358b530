/*
 * Draws the series card at one index of the lazy grid and wires its click, long-click, lock, drag
 * and focus state. Clicks go to SeriesCardClickAction, which in reorder mode toggles the shared
 * draggingSeriesState and otherwise opens the series. Long clicks go to SeriesDialogAction. The
 * card whose id equals initialGridSeriesId takes initialFocusRequester, but only while the search
 * bar is hidden. The dragging and search-bar states are MutableState values shared with the
 * caller, so reading them here ties each card to their changes.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.bririro.app.ui.components.SeriesCard
import com.bririro.domain.model.Series

private class SeriesGridItemContent(
    private val items: List<Series>,
    private val isSeriesLocked: (Series) -> Boolean,
    private val uiState: SeriesUiState,
    private val initialGridSeriesId: Long?,
    private val initialFocusRequester: FocusRequester,
    private val onProtectedSeriesClick: (Long) -> Unit,
    private val onSeriesClick: (Long) -> Unit,
    private val onShowDialog: (Series) -> Unit,
    private val draggingSeriesState: MutableState<Series?>,
    private val showSearchBarState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index must be within items; an out-of-range index throws here before anything is
        // drawn.
        val series = items[index]
        val isLocked = isSeriesLocked(series)
        // The dragged card is found by Series equality, so this card counts as dragged only while
        // draggingSeriesState holds a Series equal to it.
        val isDraggingThis = draggingSeriesState.value == series
        val isReorderMode = uiState.isReorderMode

        // The keys cover every captured value except draggingSeriesState, which the action reads
        // only when clicked. A change in isDraggingThis rebuilds the action, so the next tap still
        // knows whether to drop or pick up this card.
        val onClick = remember(uiState, isDraggingThis, series, isLocked, onProtectedSeriesClick, onSeriesClick) {
            SeriesCardClickAction(
                uiState = uiState,
                isDraggingThis = isDraggingThis,
                item = series,
                isSeriesLocked = isLocked,
                onProtectedSeriesClick = onProtectedSeriesClick,
                onSeriesClick = onSeriesClick,
                draggingSeriesState = draggingSeriesState
            )
        }
        // Rebuilt only when uiState, onShowDialog or the series changes, so recompositions that
        // only move the drag state reuse the same long-click action.
        val onLongClick = remember(uiState, onShowDialog, series) {
            SeriesDialogAction(
                uiState = uiState,
                onShowDialog = onShowDialog,
                item = series
            )
        }

        SeriesCard(
            series = series,
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .then(
                    if (!showSearchBarState.value && initialGridSeriesId != null && series.id == initialGridSeriesId) {
                        Modifier.focusRequester(initialFocusRequester)
                    } else {
                        Modifier
                    }
                ),
            onLongClick = onLongClick,
            isLocked = isLocked,
            isDragging = isDraggingThis,
            isReorderMode = isReorderMode
        )
    }
}
