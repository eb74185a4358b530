/*
 * Routes player-screen key presses either to PlayerViewModel calls or to changes in the caller's
 * dialog state. It returns true when a key is consumed and false to let other handlers or focused
 * UI receive it. Only ACTION_DOWN events are handled, and each one first reports user activity.
 * The event then meets a priority chain: the next-episode countdown swallows every key, and an
 * open selection or timer dialog captures everything except navigation and confirm keys; only
 * after that does the per-key dispatch run. Plain constructor values such as countdown visibility,
 * content type, layout direction and picker availability stay fixed for this instance. State
 * objects, by contrast, are re-read on every event; dialog flags are cleared here on Back, while
 * overlay flags are only read.
 */
package com.bririro.app.ui.screens.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import com.bririro.player.TrackType

/**
 * Handles D-pad / keyboard key events for the player screen.
 */
class PlayerKeyHandler(
    private val viewModel: PlayerViewModel,
    private val nextEpisodeCountdownVisible: Boolean,
    private val contentType: String,
    private val isRtl: Boolean,
    private val canOpenEpisodePicker: Boolean,
    private val handleBackPress: () -> Unit,
    private val showTrackSelection: MutableState<TrackType?>,
    private val showVariantSelection: MutableState<Boolean>,
    private val showSpeedSelection: MutableState<Boolean>,
    private val showAudioVideoOffsetDialog: MutableState<Boolean>,
    private val showStopPlaybackTimerDialog: MutableState<Boolean>,
    private val showIdleStandbyTimerDialog: MutableState<Boolean>,
    private val showChannelListOverlay: State<Boolean>,
    private val showEpgOverlay: State<Boolean>,
    private val showChannelInfoOverlay: State<Boolean>,
    private val showDiagnostics: State<Boolean>,
    private val isCatchUpPlayback: State<Boolean>,
    private val showControls: State<Boolean>,
    private val showCategoryListOverlay: State<Boolean>,
    private val channelInfoSubPanelOpen: MutableState<Boolean>,
    private val showEpisodePicker: MutableState<Boolean>,
    private val isPlaying: State<Boolean>
) : (KeyEvent) -> Boolean {

    @Suppress("CyclomaticComplexMethod")
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // Releases and other actions return false, so each press is handled once; held keys still
        // arrive as repeated ACTION_DOWN events with a rising repeatCount.
        if (event.action != AndroidKeyEvent.ACTION_DOWN) return false

        // Runs before every early return, so even keys swallowed by the countdown or a dialog are
        // reported as activity.
        viewModel.notifyUserActivity()

        // While the countdown shows, every key is consumed so nothing reaches the UI beneath; only
        // Back has an effect, calling cancelAutoPlay.
        if (nextEpisodeCountdownVisible) {
            return when (event.keyCode) {
                AndroidKeyEvent.KEYCODE_BACK -> {
                    viewModel.cancelAutoPlay()
                    true
                }
                else -> true
            }
        }

        // Any open dialog takes over input: Back closes it, navigation and confirm keys return
        // false so the dialog's own focused items get them, and every other key is swallowed.
        if (showTrackSelection.value != null || showVariantSelection.value || showSpeedSelection.value || showAudioVideoOffsetDialog.value || showStopPlaybackTimerDialog.value || showIdleStandbyTimerDialog.value) {
            // Branch order sets priority if several flags are set at once: the offset dialog
            // first, then speed, then variant, then the shared timer and track branch.
            return when {
                showAudioVideoOffsetDialog.value -> {
                    when (event.keyCode) {
                        AndroidKeyEvent.KEYCODE_BACK -> {
                            showAudioVideoOffsetDialog.value = false
                            // Only this dialog's Back path also calls
                            // dismissAudioVideoOffsetPreview on the view model besides hiding the
                            // dialog.
                            viewModel.dismissAudioVideoOffsetPreview()
                            true
                        }
                        // Returning false here passes the key on to the dialog's focused controls
                        // instead of the player.
                        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                        AndroidKeyEvent.KEYCODE_DPAD_LEFT,
                        AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
                        AndroidKeyEvent.KEYCODE_DPAD_UP,
                        AndroidKeyEvent.KEYCODE_DPAD_DOWN,
                        AndroidKeyEvent.KEYCODE_ENTER,
                        AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> false
                        else -> true
                    }
                }
                showSpeedSelection.value -> {
                    when (event.keyCode) {
                        AndroidKeyEvent.KEYCODE_BACK -> {
                            showSpeedSelection.value = false
                            true
                        }
                        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                        AndroidKeyEvent.KEYCODE_DPAD_LEFT,
                        AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
                        AndroidKeyEvent.KEYCODE_DPAD_UP,
                        AndroidKeyEvent.KEYCODE_DPAD_DOWN,
                        AndroidKeyEvent.KEYCODE_ENTER,
                        AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> false
                        else -> true
                    }
                }
                showVariantSelection.value -> {
                    when (event.keyCode) {
                        AndroidKeyEvent.KEYCODE_BACK -> {
                            showVariantSelection.value = false
                            true
                        }
                        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                        AndroidKeyEvent.KEYCODE_DPAD_LEFT,
                        AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
                        AndroidKeyEvent.KEYCODE_DPAD_UP,
                        AndroidKeyEvent.KEYCODE_DPAD_DOWN,
                        AndroidKeyEvent.KEYCODE_ENTER,
                        AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> false
                        else -> true
                    }
                }
                else -> {
                    // Reached for the stop-playback timer, the idle-standby timer or track
                    // selection; Back clears all three together, so whichever of them was open
                    // closes.
                    when (event.keyCode) {
                        AndroidKeyEvent.KEYCODE_BACK -> {
                            showStopPlaybackTimerDialog.value = false
                            showIdleStandbyTimerDialog.value = false
                            showTrackSelection.value = null
                            true
                        }
                        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                        AndroidKeyEvent.KEYCODE_DPAD_LEFT,
                        AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
                        AndroidKeyEvent.KEYCODE_DPAD_UP,
                        AndroidKeyEvent.KEYCODE_DPAD_DOWN,
                        AndroidKeyEvent.KEYCODE_ENTER,
                        AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> false
                        else -> true
                    }
                }
            }
        }

        // Reached only with no countdown and no dialog. A branch that returns true consumes the
        // key; a branch that ends without returning falls through to the final return false.
        when (event.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                if (showChannelListOverlay.value || showCategoryListOverlay.value || showEpgOverlay.value || showChannelInfoOverlay.value || showDiagnostics.value) {
                    // Any open overlay or diagnostics is reported to the view model before the key
                    // is acted on, so moving within an overlay also counts as overlay interaction.
                    viewModel.onLiveOverlayInteraction()
                }
                // With controls visible on non-live or catch-up content, Left goes to the focused
                // control bar instead of seeking.
                if (showControls.value && (contentType != "LIVE" || isCatchUpPlayback.value)) return false
                // On live playback, Left from the channel list steps out to the category list.
                if (showChannelListOverlay.value && contentType == "LIVE" && !isCatchUpPlayback.value) {
                    viewModel.openCategoryListOverlay()
                    return true
                }
                // Live with no overlay open: Left opens the channel list in LTR and the EPG in
                // RTL, the mirror of Right. Diagnostics is not part of this check.
                if (contentType == "LIVE" && !isCatchUpPlayback.value && !showChannelListOverlay.value && !showCategoryListOverlay.value && !showEpgOverlay.value && !showChannelInfoOverlay.value) {
                    if (isRtl) viewModel.openEpgOverlay() else viewModel.openChannelListOverlay()
                    return true
                }
                // Seeking is only reached for non-live or catch-up content, since live with no
                // overlays returned above. For example, catch-up with hidden controls and no
                // overlays calls seekBackward in LTR and seekForward in RTL. With any overlay
                // open, the key falls through to return false so the overlay handles it.
                if (!showChannelListOverlay.value && !showCategoryListOverlay.value && !showEpgOverlay.value && !showChannelInfoOverlay.value) {
                    if (isRtl) viewModel.seekForward() else viewModel.seekBackward()
                    return true
                }
            }
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Unlike Left, an open category list alone neither reports interaction nor has a
                // special step here; with it open, Right passes every check and returns false.
                if (showChannelListOverlay.value || showEpgOverlay.value || showChannelInfoOverlay.value || showDiagnostics.value) {
                    viewModel.onLiveOverlayInteraction()
                }
                if (showControls.value && (contentType != "LIVE" || isCatchUpPlayback.value)) return false
                // Live with no overlay open: Right opens the EPG in LTR and the channel list in
                // RTL.
                if (contentType == "LIVE" && !isCatchUpPlayback.value && !showChannelListOverlay.value && !showCategoryListOverlay.value && !showEpgOverlay.value && !showChannelInfoOverlay.value) {
                    if (isRtl) viewModel.openChannelListOverlay() else viewModel.openEpgOverlay()
                    return true
                }
                if (!showChannelListOverlay.value && !showCategoryListOverlay.value && !showEpgOverlay.value && !showChannelInfoOverlay.value) {
                    if (isRtl) viewModel.seekBackward() else viewModel.seekForward()
                    return true
                }
            }
            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                if (showChannelListOverlay.value || showCategoryListOverlay.value || showEpgOverlay.value || showChannelInfoOverlay.value || showDiagnostics.value) {
                    viewModel.onLiveOverlayInteraction()
                }
                // An open channel-info sub-panel keeps Up for its own navigation.
                if (showChannelInfoOverlay.value && channelInfoSubPanelOpen.value) return false
                // Any overlay or diagnostics keeps Up so its list can move focus.
                if (showChannelListOverlay.value || showCategoryListOverlay.value || showEpgOverlay.value || showChannelInfoOverlay.value || showDiagnostics.value) return false
                if (showControls.value && (contentType != "LIVE" || isCatchUpPlayback.value)) return false
                // Every path past the guards consumes the key. Live zaps to the next channel;
                // otherwise the episode picker opens when allowed, or else the controls toggle.
                if (contentType == "LIVE" && !isCatchUpPlayback.value) {
                    viewModel.playNext()
                } else if (canOpenEpisodePicker) {
                    showEpisodePicker.value = true
                } else {
                    viewModel.toggleControls()
                }
                return true
            }
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                if (showChannelListOverlay.value || showCategoryListOverlay.value || showEpgOverlay.value || showChannelInfoOverlay.value || showDiagnostics.value) {
                    viewModel.onLiveOverlayInteraction()
                }
                if (showChannelInfoOverlay.value && channelInfoSubPanelOpen.value) return false
                // Unlike Up, channel info without a sub-panel does not block Down. So on live,
                // Down still calls playPrevious while channel info is showing, and Down never
                // opens the episode picker.
                if (showChannelListOverlay.value || showCategoryListOverlay.value || showEpgOverlay.value || showDiagnostics.value) return false
                if (showControls.value && (contentType != "LIVE" || isCatchUpPlayback.value)) return false
                if (contentType == "LIVE" && !isCatchUpPlayback.value) {
                    viewModel.playPrevious()
                } else {
                    viewModel.toggleControls()
                }
                return true
            }
            AndroidKeyEvent.KEYCODE_BACK -> {
                // Back is always consumed and delegated to the caller's handleBackPress callback.
                handleBackPress()
                return true
            }
            // NUMPAD_ENTER is absent here, unlike the dialog branches, so outside dialogs it
            // reaches return false.
            AndroidKeyEvent.KEYCODE_DPAD_CENTER,
            AndroidKeyEvent.KEYCODE_ENTER -> {
                if (showChannelListOverlay.value || showEpgOverlay.value || showChannelInfoOverlay.value || showDiagnostics.value) {
                    viewModel.onLiveOverlayInteraction()
                }
                // Pending typed digits take priority on live: confirm commits the channel number
                // instead of toggling channel info.
                if (contentType == "LIVE" && !isCatchUpPlayback.value && viewModel.hasPendingNumericChannelInput()) {
                    viewModel.commitNumericChannelInput()
                    return true
                } else if (contentType == "LIVE" && !isCatchUpPlayback.value) {
                    if (showChannelInfoOverlay.value) viewModel.closeChannelInfoOverlay() else viewModel.openChannelInfoOverlay()
                    return true
                } else if (!showControls.value) {
                    viewModel.toggleControls()
                    return true
                }
            }
            AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // Picks pause or play from the current isPlaying value.
                if (isPlaying.value) viewModel.pause() else viewModel.play()
                return true
            }
            AndroidKeyEvent.KEYCODE_MUTE, AndroidKeyEvent.KEYCODE_VOLUME_MUTE -> {
                // Only the first press toggles mute; repeats while held (repeatCount above 0) are
                // consumed with no effect, so holding the key cannot toggle mute back and forth.
                if (event.repeatCount == 0) viewModel.toggleMute()
                return true
            }
            AndroidKeyEvent.KEYCODE_CHANNEL_UP, AndroidKeyEvent.KEYCODE_DPAD_UP_RIGHT -> {
                // While diagnostics or a channel-info sub-panel is open, the key is consumed and
                // ignored. Otherwise non-live content returns false and live content zaps,
                // including during catch-up.
                if (!showDiagnostics.value && !(showChannelInfoOverlay.value && channelInfoSubPanelOpen.value)) {
                    if (contentType != "LIVE") return false
                    viewModel.playNext()
                }
                return true
            }
            AndroidKeyEvent.KEYCODE_CHANNEL_DOWN, AndroidKeyEvent.KEYCODE_DPAD_DOWN_LEFT -> {
                if (!showDiagnostics.value && !(showChannelInfoOverlay.value && channelInfoSubPanelOpen.value)) {
                    if (contentType != "LIVE") return false
                    viewModel.playPrevious()
                }
                return true
            }
            AndroidKeyEvent.KEYCODE_GUIDE -> {
                // Only contentType is checked, so Guide opens the EPG on live even during
                // catch-up.
                if (contentType != "LIVE") return false
                viewModel.openEpgOverlay()
                return true
            }
            AndroidKeyEvent.KEYCODE_MENU -> {
                if (showChannelListOverlay.value || showEpgOverlay.value || showChannelInfoOverlay.value || showDiagnostics.value) {
                    viewModel.onLiveOverlayInteraction()
                }
                // Menu toggles controls for every content type and overlay state.
                viewModel.toggleControls()
                return true
            }
            AndroidKeyEvent.KEYCODE_INFO -> {
                if (showChannelListOverlay.value || showEpgOverlay.value || showChannelInfoOverlay.value || showDiagnostics.value) {
                    viewModel.onLiveOverlayInteraction()
                }
                // Info toggles channel info on any live content, catch-up included; other content
                // types toggle the controls.
                if (contentType == "LIVE") {
                    if (showChannelInfoOverlay.value) viewModel.closeChannelInfoOverlay() else viewModel.openChannelInfoOverlay()
                } else {
                    viewModel.toggleControls()
                }
                return true
            }
            AndroidKeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                // This holds unless a channel-info sub-panel is open, in which case the key is
                // consumed with no effect. Diagnostics does not block it, unlike channel up and
                // down.
                if (!showChannelInfoOverlay.value || !channelInfoSubPanelOpen.value) {
                    if (contentType != "LIVE") return false
                    viewModel.zapToLastChannel()
                }
                return true
            }
            in AndroidKeyEvent.KEYCODE_0..AndroidKeyEvent.KEYCODE_9,
            in AndroidKeyEvent.KEYCODE_NUMPAD_0..AndroidKeyEvent.KEYCODE_NUMPAD_9 -> {
                // Digits feed numeric channel entry only for live content; catch-up is not
                // excluded.
                if (contentType != "LIVE") return false
                // Both key ranges are contiguous, so subtracting the range start yields 0 to 9;
                // for example, KEYCODE_5 minus KEYCODE_0 gives 5. The else branch only satisfies
                // the when's exhaustiveness and cannot match after the outer range check.
                val digit = when (event.keyCode) {
                    in AndroidKeyEvent.KEYCODE_0..AndroidKeyEvent.KEYCODE_9 -> event.keyCode - AndroidKeyEvent.KEYCODE_0
                    in AndroidKeyEvent.KEYCODE_NUMPAD_0..AndroidKeyEvent.KEYCODE_NUMPAD_9 -> event.keyCode - AndroidKeyEvent.KEYCODE_NUMPAD_0
                    else -> return false
                }
                viewModel.inputNumericChannelDigit(digit)
                return true
            }
        }
        // Reached by unlisted keys and by branches whose consuming conditions all failed, letting
        // other handlers or focused UI process the event.
        return false
    }
}
