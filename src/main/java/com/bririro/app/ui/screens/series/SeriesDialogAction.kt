package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Series

/** A card's long press: the series dialog, except in reorder mode. */
internal fun SeriesDialogAction(uiState: SeriesUiState, onShowDialog: (Series) -> Unit, item: Series): () -> Unit = {
    if (!uiState.isReorderMode) onShowDialog(item)
}
