/*
 * Renders a series as a SeriesCard that forwards clicks with that series.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bririro.app.R
import com.bririro.app.ui.components.SeriesCard
import com.bririro.domain.model.Series

internal class DashboardSeriesCardContent(
    private val onSeriesClick: (Series) -> Unit
) {
    @Composable
    operator fun invoke(series: Series) {
        // A null release date falls back to the updated-series badge string, so the card always
        // gets a non-null label.
        SeriesCard(
            series = series,
            onClick = { onSeriesClick(series) },
            releaseDateLabel = series.releaseDate ?: stringResource(R.string.dashboard_updated_series_badge)
        )
    }
}
