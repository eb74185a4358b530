/*
 * Handles Back during channel reorder mode in two steps, using the shared draggingChannel state
 * and the view model.
 */
package com.bririro.app.ui.screens.home

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.key.KeyEvent
import com.bririro.domain.model.Channel

@Stable
internal class ChannelReorderBackKeyHandler(
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val draggingChannel: MutableState<Channel?>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        val uiState by uiState
        // Only a Back key-down in reorder mode is handled, and anything else returns false so the
        // event passes on.
        if (!uiState.isChannelReorderMode ||
            nativeEvent.action != AndroidKeyEvent.ACTION_DOWN ||
            nativeEvent.keyCode != AndroidKeyEvent.KEYCODE_BACK
        ) {
            return false
        }

        // Back first drops the channel being dragged, then leaves reorder mode.
        if (draggingChannel.value != null) {
            draggingChannel.value = null
        } else {
            viewModel.exitChannelReorderMode()
        }
        // Both branches consume the event, so each press does exactly one step.
        return true
    }
}
