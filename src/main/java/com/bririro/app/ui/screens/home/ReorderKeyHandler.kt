/*
 * Moves one channel through the view model with the D-pad, but only while that row is the dragged
 * one in reorder mode.
 */
package com.bririro.app.ui.screens.home

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.key.KeyEvent
import com.bririro.domain.model.Channel

@Stable
internal class ReorderKeyHandler(
    private val isDraggingThis: Boolean,
    private val viewModel: HomeViewModel,
    private val channel: Channel,
    private val uiState: State<HomeUiState>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        val uiState by uiState
        // Any other row, or any row outside reorder mode, returns false and leaves the key
        // unhandled.
        if (!uiState.isChannelReorderMode || !isDraggingThis) return false
        // Only key-down moves the channel, so key-up never causes a second move.
        if (nativeEvent.action != AndroidKeyEvent.ACTION_DOWN) return false

        // Up and Left both move the channel up, Down and Right both move it down, and any other
        // key, Back included, returns false.
        return when (nativeEvent.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                viewModel.moveChannelUp(channel)
                true
            }

            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                viewModel.moveChannelDown(channel)
                true
            }

            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                viewModel.moveChannelUp(channel)
                true
            }

            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                viewModel.moveChannelDown(channel)
                true
            }

            else -> false
        }
    }
}
