package com.bririro.app.ui.screens.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.bririro.app.MainActivity
import com.bririro.app.ui.notifications.NotificationPermissionGate
import com.bririro.app.ui.screens.player.overlay.ChannelListOverlay
import com.bririro.app.ui.screens.player.overlay.PlayerNoticeBanner
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Episode
import com.bririro.player.TrackType

// Small state readers and writers for the player's overlay flags, the callbacks that
// route back-press and notice actions to the player model, and the channel list and
// notice composables.
internal fun playerScreenLambda54(state: MutableState<TrackType?>): TrackType? = state.value

internal fun playerScreenLambda57(state: MutableState<Boolean>): Boolean = state.value

internal fun playerScreenLambda58(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda60(state: MutableState<Boolean>): Boolean = state.value

internal fun playerScreenLambda61(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda63(state: MutableState<Boolean>): Boolean = state.value

internal fun playerScreenLambda64(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda66(state: MutableState<Boolean>): Boolean = state.value

internal fun playerScreenLambda67(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda69(state: MutableState<Boolean>): Boolean = state.value

internal fun playerScreenLambda70(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda72(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda73(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda75(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda76(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda78(state: MutableState<Boolean>): Boolean = state.value

internal fun playerScreenLambda79(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda81(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda82(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

private fun playerScreenLambda100Lambda99(model: PlayerViewModel, controlsVisible: State<Boolean>) {
    // With the flag read through playerScreenLambda89 set, only overlays are closed; otherwise the
    // model is told the app went to the background.
    if (playerScreenLambda89(controlsVisible)) {
        model.closeOverlays()
    } else {
        model.onAppBackgrounded()
    }
}

private fun playerScreenLambda111(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda112(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

private fun playerScreenLambda114(state: MutableState<String>): String = state.value

private fun playerScreenLambda125Lambda124(
    model: PlayerViewModel,
    openMultiView: ((String) -> Unit)?,
    showErrorRecoveryDialog: MutableState<Boolean>,
) {
    // The recovery dialog is closed before the hand-off so it is not left over the player.
    playerScreenLambda76(showErrorRecoveryDialog, false)
    model.handOffPlaybackToMultiView()
    // With a null callback the hand-off still happens but there is no navigation.
    openMultiView?.invoke("multi_view")
}

// Back press closes the topmost open layer first and only leaves the player when nothing is open.
private fun playerScreenLambda133Lambda132(
    model: PlayerViewModel,
    onBack: () -> Unit,
    autoPlayCountdownState: State<AutoPlayCountdownUiState?>,
    playerNoticeState: State<PlayerNoticeState?>,
    showReminderListOverlay: MutableState<Boolean>,
    showProgramGuideOverlay: MutableState<Boolean>,
    showVideoEffectsOverlay: MutableState<Boolean>,
    showAudioVideoOffsetOverlay: MutableState<Boolean>,
    showAudioVideoOffsetPreview: MutableState<Boolean>,
    showChannelListOverlay: MutableState<Boolean>,
    showSettingsOverlay: MutableState<Boolean>,
    showSleepTimerOverlay: MutableState<Boolean>,
    showTrackSelectionDialog: MutableState<TrackType?>,
    showDiagnosticsOverlay: State<Boolean>,
    showChannelInfoOverlay: State<Boolean>,
    showAudioSettingsOverlay: State<Boolean>,
    showSubtitleSettingsOverlay: State<Boolean>,
    showSourceAdaptationOverlay: State<Boolean>,
    playerControlsVisible: State<Boolean>,
) {
    // Branch order is the closing order: only the first matching layer is closed per press, so
    // pending channel digits, then the autoplay countdown, then the notice go before any overlay.
    when {
        model.hasPendingNumericChannelInput() -> {
            model.clearNumericChannelInput()
        }

        autoPlayCountdownState.value != null -> {
            model.cancelAutoPlay()
        }

        playerNoticeState.value != null -> {
            model.dismissPlayerNotice()
        }

        showReminderListOverlay.value -> {
            playerScreenLambda73(showReminderListOverlay, false)
        }

        showProgramGuideOverlay.value -> {
            playerScreenLambda76(showProgramGuideOverlay, false)
        }

        showVideoEffectsOverlay.value -> {
            playerScreenLambda79(showVideoEffectsOverlay, false)
        }

        showAudioVideoOffsetOverlay.value -> {
            playerScreenLambda61(showAudioVideoOffsetOverlay, false)
        }

        // The preview flag is local but the preview also lives in the model, so both must be
        // cleared or it stays applied after the overlay goes away.
        showAudioVideoOffsetPreview.value -> {
            playerScreenLambda64(showAudioVideoOffsetPreview, false)
            model.dismissAudioVideoOffsetPreview()
        }

        showChannelListOverlay.value -> {
            playerScreenLambda67(showChannelListOverlay, false)
        }

        showSettingsOverlay.value -> {
            playerScreenLambda70(showSettingsOverlay, false)
        }

        showSleepTimerOverlay.value -> {
            playerScreenLambda58(showSleepTimerOverlay, false)
        }

        // A null track type means no track dialog is open.
        showTrackSelectionDialog.value != null -> {
            playerScreenLambda55(showTrackSelectionDialog, null)
        }

        // This branch runs only while diagnostics are shown, so the toggle always turns them off
        // here.
        showDiagnosticsOverlay.value -> {
            model.toggleDiagnostics()
        }

        showChannelInfoOverlay.value -> {
            model.closeChannelInfoOverlay()
        }

        // These three overlays have no local flag and are all closed by one model call.
        showAudioSettingsOverlay.value ||
            showSubtitleSettingsOverlay.value ||
            showSourceAdaptationOverlay.value -> {
            model.closeOverlays()
        }

        // Reached only while controls are visible, so the toggle hides them rather than showing
        // them.
        playerControlsVisible.value -> {
            model.toggleControls()
        }

        else -> {
            // Leaves the player only when no layer above matched.
            onBack()
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.playerScreenLambda340Lambda144(
    model: PlayerViewModel,
    playerNoticeState: State<PlayerNoticeState?>,
    onPlayerNoticeAction: ((String) -> Unit)?,
) {
    PlayerNoticeBanner(
        state = playerNoticeState.value,
        onDismiss = model::dismissPlayerNotice,
        onAction = onPlayerNoticeAction,
    )
}

private fun playerScreenLambda340Lambda150Lambda149(model: PlayerViewModel, uiState: State<Boolean>) {
    // Acts as a play/pause toggle: a set flag from playerScreenLambda4 pauses, an unset one plays.
    if (playerScreenLambda4(uiState)) {
        model.pause()
    } else {
        model.play()
    }
}

private fun playerScreenLambda340Lambda158Lambda157(gate: NotificationPermissionGate, model: PlayerViewModel) {
    // The model call runs only inside the gate's block, so whether and when recording starts is up
    // to the gate.
    gate.runRecordingAction {
        model.startManualRecording()
    }
}

private fun playerScreenLambda340Lambda162Lambda161(gate: NotificationPermissionGate, model: PlayerViewModel) {
    gate.runRecordingAction {
        model.scheduleRecording()
    }
}

private fun playerScreenLambda340Lambda165Lambda164(gate: NotificationPermissionGate, model: PlayerViewModel) {
    gate.runRecordingAction {
        model.scheduleDailyRecording()
    }
}

private fun playerScreenLambda340Lambda168Lambda167(gate: NotificationPermissionGate, model: PlayerViewModel) {
    gate.runRecordingAction {
        model.scheduleWeeklyRecording()
    }
}

private fun playerScreenLambda340Lambda191Lambda190(model: PlayerViewModel, activity: MainActivity?) {
    // The chooser is opened only through the callback given to the model; with no activity the
    // callback does nothing.
    model.castCurrentMedia {
        activity?.openCastRouteChooser()
    }
}

private fun playerScreenLambda340Lambda234Lambda233(
    model: PlayerViewModel,
    showAudioVideoOffsetPreview: MutableState<Boolean>,
) {
    playerScreenLambda64(showAudioVideoOffsetPreview, false)
    // Same two-step dismissal as the back-press path: local flag first, then the model.
    model.dismissAudioVideoOffsetPreview()
}

private fun playerScreenLambda340Lambda244Lambda243(
    model: PlayerViewModel,
    showProgramGuideOverlay: MutableState<Boolean>,
    episode: Episode,
) {
    // The guide overlay is closed before the episode starts.
    playerScreenLambda79(showProgramGuideOverlay, false)
    model.playEpisode(
        episode = episode,
    )
}

@Composable
private fun AnimatedVisibilityScope.playerScreenLambda340Lambda259(
    channelId: Long,
    model: PlayerViewModel,
    channelListRequester: FocusRequester,
    channelListState: State<List<Channel>>,
    visibleChannelListState: State<List<Channel>>,
    currentChannelState: State<Channel?>,
    categoryState: State<Category?>,
) {
    ChannelListOverlay(
        channels = channelListState.value,
        visibleChannels = visibleChannelListState.value,
        currentChannelId = currentChannelState.value?.id ?: channelId,
        initialFocusRequester = channelListRequester,
        categoryName = categoryState.value?.name,
        onLastCategoryClick = { model.openLastVisitedCategory() },
        onCategoriesClick = { model.openCategoryListOverlay() },
        onChannelClick = { model.zapToChannel(it) },
        onDismiss = { model.closeOverlays() },
        onChannelAction = model::openCurrentChannelInfoOverlay,
    )
}
