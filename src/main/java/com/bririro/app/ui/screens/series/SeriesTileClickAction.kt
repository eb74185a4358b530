/*
 * Click handler for a series tile that opens the series by id through the protected callback when
 * locked, or through the normal callback otherwise.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Series

private class SeriesTileClickAction(
    private val isLocked: Boolean,
    private val onProtectedSeriesClick: (Long) -> Unit,
    private val series: Series,
    private val onSeriesClick: (Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (isLocked) onProtectedSeriesClick(series.id) else onSeriesClick(series.id)
    }
}
