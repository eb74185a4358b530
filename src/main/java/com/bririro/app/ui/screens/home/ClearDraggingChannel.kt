/*
 * Drops any dragged channel when reorder mode is off, so a drag never outlives the mode.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import com.bririro.domain.model.Channel

@Stable
@Composable
internal fun ClearDraggingChannel(isReorderMode: Boolean, draggingChannel: MutableState<Channel?>) {
    // Keyed on isReorderMode, so it runs on first composition and again each time the mode flips.
    LaunchedEffect(isReorderMode) {
        if (!isReorderMode) {
            draggingChannel.value = null
        }
    }
}
