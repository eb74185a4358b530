/*
 * Renders one series card. The series lock picks where a click goes, and the card whose id matches
 * fallbackSeriesId gets the initial focus requester.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.bririro.app.ui.components.SeriesCard
import com.bririro.domain.model.Series

@Composable
internal fun SeriesCardContent(
    series: Series,
    isSeriesLocked: (Series) -> Boolean,
    fallbackSeriesId: Long?,
    initialFocusRequester: FocusRequester,
    onProtectedSeriesClick: (Long) -> Unit,
    onSeriesClick: (Long) -> Unit,
    onShowDialog: (Series) -> Unit,
) {
    val isLocked = isSeriesLocked(series)
    // Only the fallback series takes the initial focus.
    val modifier = if (fallbackSeriesId == null || series.id != fallbackSeriesId) {
        Modifier
    } else {
        Modifier.focusRequester(initialFocusRequester)
    }
    // Keyed on the lock, series and callbacks, so a change in any of them rebuilds the handler. A
    // locked series goes to onProtectedSeriesClick instead of onSeriesClick.
    val onClick = remember(isLocked, onProtectedSeriesClick, series, onSeriesClick) {
        {
            if (isLocked) {
                onProtectedSeriesClick(series.id)
            } else {
                onSeriesClick(series.id)
            }
        }
    }
    // A long press opens the dialog for this series whether or not it is locked.
    val onLongClick = remember(onShowDialog, series) {
        { onShowDialog(series) }
    }
    SeriesCard(series, onClick, modifier, onLongClick, isLocked)
}
