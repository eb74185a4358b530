/*
 * Renders one cell of a lazy series grid: the grid calls the instance with its item scope and
 * index, and it draws a SeriesCard for items[index]. Lock status comes from the isSeriesLocked
 * lambda. Drag state comes from the shared draggingSeries state and reorder mode from uiState. The
 * click and long-click handlers are remembered objects built from those same inputs.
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

internal class SeriesVodGridItem(
    private val items: List<Series>,
    private val isSeriesLocked: (Series) -> Boolean,
    private val uiState: SeriesUiState,
    private val initialGridSeriesId: Long?,
    private val initialFocusRequester: FocusRequester,
    private val onProtectedSeriesClick: (Long) -> Unit,
    private val onSeriesClick: (Long) -> Unit,
    private val onShowDialog: (Series) -> Unit,
    private val draggingSeries: MutableState<Series?>,
    private val showSearchBar: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // with(scope) makes the scope the receiver, so Content, an extension on LazyGridItemScope,
        // can be called from the plain invoke operator.
        with(scope) { Content(index) }
    }

    @Composable
    private fun LazyGridItemScope.Content(index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val series = items[index]
        val isLocked = isSeriesLocked(series)
        // This uses Series equality, and a null draggingSeries leaves every card not dragging.
        val isDragging = draggingSeries.value == series
        val reorderMode = uiState.isReorderMode
        // Only the initially selected series requests focus, and only while the search bar is hidden
        val focusModifier = if (!showSearchBar.value && series.id == initialGridSeriesId) {
            Modifier.focusRequester(initialFocusRequester)
        } else {
            Modifier
        }
        // A change in any key rebuilds the handler. draggingSeries is not a key because it is a
        // fixed field of this object.
        val onClick = remember(uiState, isDragging, series, isLocked, onProtectedSeriesClick, onSeriesClick) {
            SeriesItemClick(
                uiState,
                isDragging,
                series,
                isLocked,
                onProtectedSeriesClick,
                onSeriesClick,
                draggingSeries,
            )
        }
        val onLongClick = remember(uiState, onShowDialog, series) {
            SeriesDialogAction(uiState, onShowDialog, series)
        }
        SeriesCard(
            series = series,
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .then(focusModifier),
            onLongClick = onLongClick,
            isLocked = isLocked,
            isReorderMode = reorderMode,
            isDragging = isDragging,
        )
    }
}
