/*
 * Click handler for one series card: in reorder mode it only changes the shared dragged series,
 * otherwise it opens the series by id through the protected or normal callback.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.runtime.MutableState

import com.bririro.domain.model.Series

internal class SeriesCardClickAction(
    private val uiState: SeriesUiState,
    private val isDraggingThis: Boolean,
    private val item: Series,
    private val isSeriesLocked: Boolean,
    private val onProtectedSeriesClick: (Long) -> Unit,
    private val onSeriesClick: (Long) -> Unit,
    private val draggingSeriesState: MutableState<Series?>
) : () -> Unit {
    override fun invoke() {
        if (uiState.isReorderMode) {
            // Tapping the card already being dragged drops it (null); tapping any other card picks
            // that one up instead.
            draggingSeriesState.value = if (isDraggingThis) null else item
            return
        }
        if (isSeriesLocked) {
            onProtectedSeriesClick(item.id)
        } else {
            onSeriesClick(item.id)
        }
    }
}
