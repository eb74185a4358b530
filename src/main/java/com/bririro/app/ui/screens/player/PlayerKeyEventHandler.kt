/*
 * Turns key presses during live playback into channel switching on the view model, and leaves
 * every other case to other handlers by returning false. Compose calls the class as a key-event
 * function, and it passes the underlying Android event to handleKeyEvent. That method runs a chain
 * of early returns before it looks at the key code. The countdown flag and the content type are
 * fixed when the handler is built. The overlay and dialog flags are read from their State holders
 * each time a key arrives.
 */
package com.bririro.app.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

import com.bririro.player.TrackType

/**
 * Handler for channel navigation key events during live playback.
 * State is accessed through explicit holder reads.
 */
internal class PlayerKeyEventHandler(
    private val viewModel: PlayerViewModel,
    private val nextEpisodeCountdownVisible: Boolean,
    private val contentType: String,
    private val showChannelListOverlayDelegate: State<Boolean>,
    private val showCategoryListOverlayDelegate: State<Boolean>,
    private val showEpgOverlayDelegate: State<Boolean>,
    private val showDiagnosticsDelegate: State<Boolean>,
    private val showTrackSelectionDelegate: MutableState<TrackType?>,
    private val showVariantSelectionDelegate: MutableState<Boolean>,
    private val showSpeedSelectionDelegate: MutableState<Boolean>,
    private val showAudioVideoOffsetDialogDelegate: MutableState<Boolean>,
    private val showStopPlaybackTimerDialogDelegate: MutableState<Boolean>,
    private val showIdleStandbyTimerDialogDelegate: MutableState<Boolean>,
    private val showProgramHistoryDelegate: MutableState<Boolean>,
    private val showSplitDialogDelegate: MutableState<Boolean>,
    private val showEpisodePickerDelegate: MutableState<Boolean>,
    private val showChannelInfoOverlayDelegate: State<Boolean>,
    private val channelInfoSubPanelOpenDelegate: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    /**
     * Compose wraps the platform event, so this unwraps it and passes the result through
     * unchanged.
     */
    override fun invoke(it: KeyEvent): Boolean {
        return handleKeyEvent(it.nativeKeyEvent)
    }

    fun handleKeyEvent(nativeKeyEvent: android.view.KeyEvent): Boolean {
        // Releasing a key returns false, so only the press is acted on. Android also reports
        // held-key repeats as ACTION_DOWN, so holding a key keeps stepping through channels.
        if (nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) return false
        // This runs before the filters below, so even a key that is not consumed counts as user
        // activity.
        viewModel.notifyUserActivity()
        if (nextEpisodeCountdownVisible) return false
        if (contentType != "LIVE") return false

        val anyOverlayOpen =
            showChannelListOverlayDelegate.value ||
                showCategoryListOverlayDelegate.value ||
                showEpgOverlayDelegate.value ||
                showDiagnosticsDelegate.value ||
                showTrackSelectionDelegate.value != null ||
                showVariantSelectionDelegate.value ||
                showSpeedSelectionDelegate.value ||
                showAudioVideoOffsetDialogDelegate.value ||
                showStopPlaybackTimerDialogDelegate.value ||
                showIdleStandbyTimerDialogDelegate.value ||
                showProgramHistoryDelegate.value ||
                showSplitDialogDelegate.value ||
                showEpisodePickerDelegate.value
        // While any overlay or dialog is open the key stays unconsumed, so that overlay receives
        // the D-pad input instead of a channel change.
        if (anyOverlayOpen) return false

        // The channel info overlay alone does not block switching; only an open sub-panel inside
        // it does.
        if (showChannelInfoOverlayDelegate.value && channelInfoSubPanelOpenDelegate.value) return false

        return when (nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP,
            android.view.KeyEvent.KEYCODE_CHANNEL_UP,
            android.view.KeyEvent.KEYCODE_DPAD_UP_RIGHT,
            -> {
                // While the channel info overlay is shown, the view model is told about the
                // interaction before the channel changes.
                if (showChannelInfoOverlayDelegate.value || showDiagnosticsDelegate.value) {
                    viewModel.onLiveOverlayInteraction()
                }
                // Consuming the event stops the same up key from also reaching other handlers.
                viewModel.playNext()
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN,
            android.view.KeyEvent.KEYCODE_CHANNEL_DOWN,
            android.view.KeyEvent.KEYCODE_DPAD_DOWN_LEFT,
            -> {
                if (showChannelInfoOverlayDelegate.value || showDiagnosticsDelegate.value) {
                    viewModel.onLiveOverlayInteraction()
                }
                // This mirrors the up branch: down-type keys step back with playPrevious and are
                // consumed.
                viewModel.playPrevious()
                true
            }
            else -> false
        }
    }
}
