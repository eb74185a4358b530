/*
 * Handles key events for the movies screen during reordering: a Back key press in reorder mode
 * clears the dragged movie, calls onDismissReorder and consumes the event.
 */
package com.bririro.app.ui.screens.movies

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import com.bririro.domain.model.Movie

internal class MoviesVodClassicKeyHandler(
    private val uiState: MoviesUiState,
    private val onDismissReorder: () -> Unit,
    private val draggingMovie: MutableState<Movie?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Only ACTION_DOWN is matched, so the key-up of the same Back press is not consumed here
        // and returns false.
        if (uiState.isReorderMode && nativeEvent.action == AndroidKeyEvent.ACTION_DOWN && nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_BACK) {
            // Cleared before onDismissReorder so no card is left marked as dragged once reordering
            // ends.
            draggingMovie.value = null
            onDismissReorder()
            return true
        }
        return false
    }
}
