/*
 * Handles Back presses while the series grid is in reorder mode, clearing any dragged series
 * before dismissing reorder.
 */
package com.bririro.app.ui.screens.series

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import com.bririro.domain.model.Series

internal class ReorderBackHandler(
    private val uiState: SeriesUiState,
    private val onDismissReorder: () -> Unit,
    private val draggingSeriesState: MutableState<Series?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Only the key-down half counts, so one Back press acts once; returning false leaves every
        // other key, and Back outside reorder mode, unconsumed.
        if (uiState.isReorderMode && nativeEvent.action == AndroidKeyEvent.ACTION_DOWN && nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_BACK) {
            draggingSeriesState.value = null
            onDismissReorder()
            return true
        }
        return false
    }
}
