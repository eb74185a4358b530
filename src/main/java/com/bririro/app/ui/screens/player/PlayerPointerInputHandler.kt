/*
 * Decides what a single tap on the player does: it either toggles the playback controls or opens
 * the channel info overlay for live content. detectTapGestures suspends inside the pointer-input
 * scope and calls handleTap once for each tap. The overlay flag and the content type are fixed
 * when the handler is built, while the controls and catch-up states are read at tap time.
 */
package com.bririro.app.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler that forwards single taps to the player's
 * control-visibility logic, or opens the channel info overlay for live content.
 */
internal class PlayerPointerInputHandler(
    private val viewModel: PlayerViewModel,
    private val anyOverlayVisible: Boolean,
    private val contentType: String,
    private val showControlsDelegate: State<Boolean>,
    private val isCatchUpPlaybackDelegate: State<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                handleTap(
                    viewModel = viewModel,
                    anyOverlayVisible = anyOverlayVisible,
                    contentType = contentType,
                    showControls = showControlsDelegate,
                    isCatchUpPlayback = isCatchUpPlaybackDelegate,
                    it = it,
                )
            },
        )
    }

    /**
     * The tap position is accepted but not used, so a tap does the same thing anywhere on the
     * screen.
     */
    private fun handleTap(
        viewModel: PlayerViewModel,
        anyOverlayVisible: Boolean,
        contentType: String,
        showControls: State<Boolean>,
        isCatchUpPlayback: State<Boolean>,
        it: Offset,
    ) {
        // Activity is reported even when an open overlay makes the tap do nothing else.
        viewModel.notifyUserActivity()
        if (anyOverlayVisible) return

        // Branch order matters. Visible controls are hidden first. Live, non-catch-up content with
        // hidden controls opens channel info. A catch-up live stream falls through and shows the
        // controls.
        when {
            showControls.value -> viewModel.toggleControls()
            contentType == "LIVE" && !isCatchUpPlayback.value -> viewModel.openChannelInfoOverlay()
            else -> viewModel.toggleControls()
        }
    }

}
