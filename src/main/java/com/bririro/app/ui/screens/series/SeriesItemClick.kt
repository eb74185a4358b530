package com.bririro.app.ui.screens.series

import androidx.compose.runtime.MutableState

import com.bririro.domain.model.Series

/**
 * Reorder mode is checked before the lock, so a locked series can still be picked up and moved
 * without the protected path.
 */
internal fun SeriesItemClick(
    uiState: SeriesUiState,
    isDraggingThis: Boolean,
    series: Series,
    isLocked: Boolean,
    onProtectedSeriesClick: (Long) -> Unit,
    onSeriesClick: (Long) -> Unit,
    draggingSeries: MutableState<Series?>,
): () -> Unit = {
    if (uiState.isReorderMode) {
        // In reorder mode a click picks the series up or drops it again.
        draggingSeries.value = if (isDraggingThis) null else series
    } else if (isLocked) {
        onProtectedSeriesClick(series.id)
    } else {
        onSeriesClick(series.id)
    }
}
