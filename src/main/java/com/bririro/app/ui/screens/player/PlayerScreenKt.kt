/*
 * Connects the player screen's Compose state to PlayerViewModel actions. MutableState holders of
 * Boolean or TrackType? record which overlay or dialog is open, and the small readers and setters
 * here get and set them. backPressAction checks those holders and the model in a fixed priority
 * order and closes exactly one layer per press. It calls onBack only when nothing is open. The
 * other action helpers wrap model calls, and the recording ones run through
 * NotificationPermissionGate.runRecordingAction. The composable hosts pass state values and
 * callbacks on to ChannelListOverlay, PlayerNoticeBanner and PlayerControlsOverlay.
 */
package com.bririro.app.ui.screens.player

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririro.app.MainActivity
import com.bririro.app.cast.CastConnectionState
import com.bririro.app.ui.notifications.NotificationPermissionGate
import com.bririro.app.ui.screens.player.overlay.ChannelListOverlay
import com.bririro.app.ui.screens.player.overlay.PlayerControlsOverlay
import com.bririro.app.ui.screens.player.overlay.PlayerNoticeBanner
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Episode
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.Series
import com.bririro.domain.model.VideoFormat
import com.bririro.player.PlaybackState
import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerError
import com.bririro.player.PlayerRenderSurfaceType
import com.bririro.player.PlayerStats
import com.bririro.player.PlayerSurfaceResizeMode
import com.bririro.player.PlayerTrack
import com.bririro.player.TrackType

// Small state readers and writers for the player's overlay flags, the callbacks that
// route back-press and notice actions to the player model, and the channel list and
// notice composables.
internal fun readIsPlaying(state: State<Boolean>): Boolean = state.value

/**
 * Returns the held TrackType; backPressAction treats any non-null value in this kind of holder as
 * an open track-selection dialog.
 */
internal fun playerScreenLambda54(state: MutableState<TrackType?>): TrackType? = state.value

/**
 * Writing null here is how the track-selection dialog is closed, as the back-press branch for that
 * dialog does.
 */
internal fun setTrackSelectionDialog(state: MutableState<TrackType?>, value: TrackType?) {
    state.value = value
}

internal fun playerScreenLambda57(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes go straight to the MutableState, so every composable that read it during composition is
 * recomposed with the new flag.
 */
internal fun setSleepTimerOverlayShown(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda60(state: MutableState<Boolean>): Boolean = state.value

internal fun setAudioVideoOffsetOverlayShown(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda63(state: MutableState<Boolean>): Boolean = state.value

internal fun setAudioVideoOffsetPreviewShown(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda66(state: MutableState<Boolean>): Boolean = state.value

internal fun setChannelListOverlayShown(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda69(state: MutableState<Boolean>): Boolean = state.value

internal fun setSettingsOverlayShown(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda72(state: MutableState<Boolean>): Boolean = state.value

/**
 * Private setter that backPressAction uses to close the reminder list.
 */
private fun setReminderListOverlayShown(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda75(state: MutableState<Boolean>): Boolean = state.value

/**
 * Shared setter that handOffToMultiViewAction uses for the error-recovery dialog flag and
 * backPressAction uses for the program guide flag.
 */
private fun playerScreenLambda76(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda78(state: MutableState<Boolean>): Boolean = state.value

/**
 * Shared setter used for the video effects overlay in backPressAction and for the episode picker
 * in playPickedEpisodeAction.
 */
internal fun playerScreenLambda79(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun playerScreenLambda81(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda82(state: MutableState<Boolean>, value: Boolean,) {
    state.value = value
}

internal fun readControlsVisible(state: State<Boolean>): Boolean = state.value

/**
 * The controls flag comes in as a read-only State, so this helper never changes it itself; only
 * the model calls change anything.
 */
private fun closeOverlaysOrBackgroundAction(model: PlayerViewModel, controlsVisible: State<Boolean>) {
    // With the flag read through readControlsVisible set, only overlays are closed; otherwise the
    // model is told the app went to the background.
    if (readControlsVisible(controlsVisible)) {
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

/**
 * Steps run in order: close the error-recovery dialog, then have the model hand playback off, then
 * navigate with the route "multi_view".
 */
internal fun handOffToMultiViewAction(
    model: PlayerViewModel,
    openMultiView: ((String) -> Unit)?,
    showErrorRecoveryDialog: MutableState<Boolean>,
) {
    playerScreenLambda76(showErrorRecoveryDialog, false)
    model.handOffPlaybackToMultiView()
    // With a null openMultiView the handoff still happens, but no navigation follows.
    openMultiView?.invoke("multi_view")
}

// Back press closes the topmost open layer first and only leaves the player when nothing is open.
internal fun backPressAction(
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
    // Only the first matching branch runs, so each press closes one layer. For example, with the
    // channel list and settings both open, the first press closes the channel list because it is
    // checked earlier. The second press closes settings, a third hides visible controls, and a
    // fourth calls onBack.
    when {
        // A partly typed channel number is checked first: with digits "1" and "2" pending, back
        // clears the input and leaves every overlay as it is.
        model.hasPendingNumericChannelInput() -> {
            model.clearNumericChannelInput()
        }

        // A running auto-play countdown is cancelled before any notice or overlay is touched.
        autoPlayCountdownState.value != null -> {
            model.cancelAutoPlay()
        }

        // An open notice is dismissed through the model, since the notice state is read-only here.
        playerNoticeState.value != null -> {
            model.dismissPlayerNotice()
        }

        showReminderListOverlay.value -> {
            setReminderListOverlayShown(showReminderListOverlay, false)
        }

        showProgramGuideOverlay.value -> {
            playerScreenLambda76(showProgramGuideOverlay, false)
        }

        showVideoEffectsOverlay.value -> {
            playerScreenLambda79(showVideoEffectsOverlay, false)
        }

        showAudioVideoOffsetOverlay.value -> {
            setAudioVideoOffsetOverlayShown(showAudioVideoOffsetOverlay, false)
        }

        showAudioVideoOffsetPreview.value -> {
            // The local preview flag and the model's preview state are both cleared, in the same
            // order as dismissAudioVideoOffsetPreviewAction.
            setAudioVideoOffsetPreviewShown(showAudioVideoOffsetPreview, false)
            model.dismissAudioVideoOffsetPreview()
        }

        showChannelListOverlay.value -> {
            setChannelListOverlayShown(showChannelListOverlay, false)
        }

        showSettingsOverlay.value -> {
            setSettingsOverlayShown(showSettingsOverlay, false)
        }

        showSleepTimerOverlay.value -> {
            setSleepTimerOverlayShown(showSleepTimerOverlay, false)
        }

        // The dialog counts as open while a TrackType is held, and clearing it to null closes it.
        showTrackSelectionDialog.value != null -> {
            setTrackSelectionDialog(showTrackSelectionDialog, null)
        }

        showDiagnosticsOverlay.value -> {
            // A toggle is used to close diagnostics; this works because the branch is only reached
            // while the diagnostics flag is true.
            model.toggleDiagnostics()
        }

        showChannelInfoOverlay.value -> {
            model.closeChannelInfoOverlay()
        }

        // These three flags are read-only States, so one closeOverlays call on the model takes the
        // place of local writes.
        showAudioSettingsOverlay.value ||
            showSubtitleSettingsOverlay.value ||
            showSourceAdaptationOverlay.value -> {
            model.closeOverlays()
        }

        playerControlsVisible.value -> {
            // Reached only while the controls are visible, so the toggle here hides them rather
            // than showing them.
            model.toggleControls()
        }

        else -> {
            // Leaves the player only when every earlier check came out false.
            onBack()
        }
    }
}

/**
 * Declared as an AnimatedVisibilityScope extension, so it can only be called inside
 * animated-visibility content. Reading playerNoticeState.value here ties recomposition to that
 * state, and a null onPlayerNoticeAction is passed through unchanged.
 */
@Composable
internal fun AnimatedVisibilityScope.PlayerNoticeBannerContent(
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

/**
 * The playing flag is read when the action runs, not when the UI was composed, so the toggle
 * follows the latest state.
 */
internal fun playPauseAction(model: PlayerViewModel, uiState: State<Boolean>) {
    // Acts as a play/pause toggle: a set flag from readIsPlaying pauses, an unset one plays.
    if (readIsPlaying(uiState)) {
        model.pause()
    } else {
        model.play()
    }
}

/**
 * The model call is wrapped in a lambda, so whether and when the recording starts is up to the
 * gate's runRecordingAction.
 */
internal fun recordNowAction(gate: NotificationPermissionGate, model: PlayerViewModel) {
    gate.runRecordingAction {
        model.startManualRecording()
    }
}

/**
 * Same gate pattern as the manual recording action, but it schedules the next programme through
 * scheduleRecording.
 */
private fun recordNextProgrammeAction(gate: NotificationPermissionGate, model: PlayerViewModel) {
    gate.runRecordingAction {
        model.scheduleRecording()
    }
}

/**
 * Same gate pattern, calling the model's daily scheduling.
 */
private fun recordDailyAction(gate: NotificationPermissionGate, model: PlayerViewModel) {
    gate.runRecordingAction {
        model.scheduleDailyRecording()
    }
}

/**
 * Same gate pattern, calling the model's weekly scheduling.
 */
private fun recordWeeklyAction(gate: NotificationPermissionGate, model: PlayerViewModel) {
    gate.runRecordingAction {
        model.scheduleWeeklyRecording()
    }
}

/**
 * The model is given a lambda that opens the cast route chooser; when activity is null, that
 * lambda does nothing.
 */
internal fun castMediaAction(model: PlayerViewModel, activity: MainActivity?) {
    model.castCurrentMedia {
        activity?.openCastRouteChooser()
    }
}

/**
 * Clears the local preview flag before telling the model, matching the back-press branch for the
 * same preview.
 */
internal fun dismissAudioVideoOffsetPreviewAction(
    model: PlayerViewModel,
    showAudioVideoOffsetPreview: MutableState<Boolean>,
) {
    setAudioVideoOffsetPreviewShown(showAudioVideoOffsetPreview, false)
    model.dismissAudioVideoOffsetPreview()
}

internal fun playPickedEpisodeAction(
    model: PlayerViewModel,
    showEpisodePicker: MutableState<Boolean>,
    episode: Episode,
) {
    // The episode picker is closed before the episode starts.
    playerScreenLambda79(showEpisodePicker, false)
    // Only the chosen episode is passed; any other choices are made by the model.
    model.playEpisode(
        episode = episode,
    )
}

@Composable
internal fun AnimatedVisibilityScope.ChannelListOverlayContent(
    channelId: Long,
    model: PlayerViewModel,
    channelListRequester: FocusRequester,
    channelListState: State<List<Channel>>,
    visibleChannelListState: State<List<Channel>>,
    currentChannelState: State<Channel?>,
    categoryState: State<Category?>,
) {
    // currentChannelId falls back to the channelId parameter when the current channel state is
    // null. For example, with a null state and channelId 42, channel 42 is the current one.
    // categoryName is null when no category is set, and every click callback goes straight to a
    // model method.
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

/**
 * Same gate pattern as recordNowAction: the manual recording starts only inside the gate's lambda.
 */
private fun startManualRecordingAction(
    notificationGate: NotificationPermissionGate,
    model: PlayerViewModel
) {
    notificationGate.runRecordingAction {
        model.startManualRecording()
    }
}

/**
 * Schedules through the gate, in the same way as recordNextProgrammeAction.
 */
internal fun scheduleRecordingAction(
    notificationGate: NotificationPermissionGate,
    model: PlayerViewModel
) {
    notificationGate.runRecordingAction {
        model.scheduleRecording()
    }
}

/**
 * Daily scheduling through the gate.
 */
internal fun scheduleDailyRecordingAction(
    notificationGate: NotificationPermissionGate,
    model: PlayerViewModel
) {
    notificationGate.runRecordingAction {
        model.scheduleDailyRecording()
    }
}

/**
 * Weekly scheduling through the gate.
 */
internal fun scheduleWeeklyRecordingAction(
    notificationGate: NotificationPermissionGate,
    model: PlayerViewModel
) {
    notificationGate.runRecordingAction {
        model.scheduleWeeklyRecording()
    }
}

/**
 * Reads the State directly instead of through readIsPlaying; a true value pauses and a false value
 * plays.
 */
private fun togglePlaybackAction(
    model: PlayerViewModel,
    isPlayingState: State<Boolean>
) {
    if (isPlayingState.value) {
        model.pause()
    } else {
        model.play()
    }
}

/**
 * A null ownerActivity still lets castCurrentMedia run; only the route-chooser lambda does
 * nothing.
 */
private fun castCurrentMediaAction(
    model: PlayerViewModel,
    ownerActivity: MainActivity?
) {
    model.castCurrentMedia {
        ownerActivity?.openCastRouteChooser()
    }
}

/**
 * The when has no else branch, so adding an AspectRatio constant fails to compile until it is
 * mapped here.
 */
internal fun AspectRatio.toPlayerSurfaceResizeMode(): PlayerSurfaceResizeMode =
    when (this) {
        AspectRatio.FIT -> PlayerSurfaceResizeMode.FIT
        AspectRatio.FILL -> PlayerSurfaceResizeMode.FILL
        AspectRatio.ZOOM -> PlayerSurfaceResizeMode.ZOOM
    }

// Null without a video format; falls back to the auto label when no specific track is selected.
internal fun buildResolutionBadgeLabel(
    videoFormat: VideoFormat,
    videoTracks: List<PlayerTrack>,
    autoLabel: String
): String? {
    // The parameter type is not nullable, so the null result comes only from an empty format.
    if (videoFormat.isEmpty) return null
    // Only the first selected track counts; if several are marked selected, the rest are ignored.
    val selectedTrack = videoTracks.firstOrNull { it.isSelected }
    return when {
        selectedTrack == null -> autoLabel
        // A selected track with id "__auto__" shows autoLabel, the same as having no selection.
        // With a selected track named "1080p", the label is "1080p".
        selectedTrack.id == "__auto__" -> autoLabel
        else -> selectedTrack.name
    }
}

/**
 * Passes its parameters through to PlayerControlsOverlay unchanged, adding only the position and
 * duration it collects from the engine. isLive defaults to false and modifier defaults to the
 * empty Modifier.
 */
@Composable
internal fun PlayerControlsOverlayHost(
    player: PlayerEngine,
    showControls: Boolean,
    title: String,
    subtitle: String,
    isLive: Boolean = false,
    isSeekable: Boolean,
    currentProgram: Program?,
    currentChannelName: String,
    currentChannelNumber: Int,
    currentTimeLabel: String,
    currentIndex: Int,
    channelCount: Int,
    zappingCountdown: Int,
    recordingStatus: RecordingStatus?,
    isPlayingRecording: Boolean,
    currentVolume: Float,
    premiumStatus: String?,
    sleepTimerState: com.bririro.app.ui.screens.player.SleepTimerUiState,
    timeshiftState: PlayerTimeshiftUiState,
    playPauseFocusRequester: FocusRequester,
    primaryUtilityFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onTogglePlayback: () -> Unit,
    onSeekBackward: () -> Unit,
    onSeekForward: () -> Unit,
    onPreviousChannel: () -> Unit,
    onNextChannel: () -> Unit,
    onRecord: () -> Unit,
    onOpenRecordingOptions: () -> Unit,
    onAspect: () -> Unit,
    onSubtitle: () -> Unit,
    onAudioTrack: () -> Unit,
    onQuality: () -> Unit,
    onChannelUpFromOverlay: () -> Unit,
    onChannelDownFromOverlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onShowInfo: () -> Unit,
    onSleepTimer: () -> Unit,
    onCastMedia: () -> Unit,
    onLockUi: () -> Unit,
    canTimeshift: Boolean,
    showSubtitleControl: Boolean,
    onTimeshiftPause: () -> Unit,
    onTimeshiftResume: () -> Unit,
    onTimeshiftRewind: () -> Unit,
    onTimeshiftForward: () -> Unit,
    onTimeshiftLive: () -> Unit,
    isCatchUp: Boolean,
    onSeekPreviewStart: () -> Unit,
    onSeekPreviewEnd: () -> Unit,
    onPreviewFrame: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onSeekScrubbingChanged: (Boolean) -> Unit,
    seekPreviewState: SeekPreviewState,
    onPreviewSeek: (Long) -> Unit,
    onDismissOverlay: () -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // position recomposes this host and the overlay it calls.
    val currentPosition by player.currentPosition.collectAsStateWithLifecycle()
    val playerDuration by player.duration.collectAsStateWithLifecycle()
    PlayerControlsOverlay(
        showControls = showControls,
        title = title,
        subtitle = subtitle,
        isLive = isLive,
        isSeekable = isSeekable,
        currentProgram = currentProgram,
        currentChannelName = currentChannelName,
        currentChannelNumber = currentChannelNumber,
        currentPosition = currentPosition,
        duration = playerDuration,
        currentTimeLabel = currentTimeLabel,
        currentIndex = currentIndex,
        channelCount = channelCount,
        zappingCountdown = zappingCountdown,
        recordingStatus = recordingStatus,
        isRecording = isPlayingRecording,
        currentVolume = currentVolume,
        premiumStatus = premiumStatus,
        sleepTimerState = sleepTimerState,
        timeshiftState = timeshiftState,
        playPauseFocusRequester = playPauseFocusRequester,
        primaryUtilityFocusRequester = primaryUtilityFocusRequester,
        onBack = onBack,
        onTogglePlayback = onTogglePlayback,
        onSeekBackward = onSeekBackward,
        onSeekForward = onSeekForward,
        onPreviousChannel = onPreviousChannel,
        onNextChannel = onNextChannel,
        onRecord = onRecord,
        onOpenRecordingOptions = onOpenRecordingOptions,
        onAspect = onAspect,
        onSubtitle = onSubtitle,
        onAudioTrack = onAudioTrack,
        onQuality = onQuality,
        onChannelUpFromOverlay = onChannelUpFromOverlay,
        onChannelDownFromOverlay = onChannelDownFromOverlay,
        onToggleFavorite = onToggleFavorite,
        onShowInfo = onShowInfo,
        onSleepTimer = onSleepTimer,
        onCastMedia = onCastMedia,
        onLockUi = onLockUi,
        canTimeshift = canTimeshift,
        showSubtitleControl = showSubtitleControl,
        onTimeshiftPause = onTimeshiftPause,
        onTimeshiftResume = onTimeshiftResume,
        onTimeshiftRewind = onTimeshiftRewind,
        onTimeshiftForward = onTimeshiftForward,
        onTimeshiftLive = onTimeshiftLive,
        isCatchUp = isCatchUp,
        onSeekPreviewStart = onSeekPreviewStart,
        onSeekPreviewEnd = onSeekPreviewEnd,
        onPreviewFrame = onPreviewFrame,
        onSeekTo = onSeekTo,
        onSeekScrubbingChanged = onSeekScrubbingChanged,
        seekPreviewState = seekPreviewState,
        onPreviewSeek = onPreviewSeek,
        onDismissOverlay = onDismissOverlay,
        modifier = modifier
    )
}

// Small helpers that find the hosting activity and read or write
// Compose state values used by the player screen.

internal fun Context.findMainActivity(): MainActivity? {
    // Walks down the chain of ContextWrapper base contexts until it reaches a MainActivity.
    var currentContext: Context = this
    while (currentContext !is MainActivity) {
        // A context that is not a ContextWrapper ends the walk with null; an application context,
        // for instance, unwraps to its base context and stops there.
        if (currentContext !is ContextWrapper) return null
        // For example, a ContextThemeWrapper around MainActivity takes one step, and the loop then
        // ends on the activity.
        currentContext = currentContext.baseContext
    }
    return currentContext as MainActivity
}

/**
 * Each reader below returns state.value. Called inside a composable, it records a read of that
 * state, which is what makes recomposition follow its changes.
 */
private fun readPlayerEngine(state: State<PlayerEngine>): PlayerEngine = state.value

private fun readPlaybackState(state: State<PlaybackState>): PlaybackState = state.value

private fun readFlagA(state: State<Boolean>): Boolean = state.value

private fun readRenderSurfaceType(state: State<PlayerRenderSurfaceType>): PlayerRenderSurfaceType = state.value

private fun readFlagB(state: State<Boolean>): Boolean = state.value

private fun readVideoFormat(state: State<VideoFormat?>): VideoFormat? = state.value

private fun readPlayerError(state: State<PlayerError?>): PlayerError? = state.value

private fun readProgram(state: State<Program?>): Program? = state.value

private fun readCurrentProgram(state: State<Program?>): Program? = state.value

private fun readProgramList(state: State<List<Program>>): List<Program> = state.value

private fun readChannel(state: State<Channel?>): Channel? = state.value

private fun readSeries(state: State<Series?>): Series? = state.value

private fun readEpisode(state: State<Episode?>): Episode? = state.value

/**
 * Null here is the same condition backPressAction uses to treat the auto-play countdown as
 * inactive.
 */
private fun readAutoPlayCountdown(state: State<AutoPlayCountdownUiState?>): AutoPlayCountdownUiState? = state.value

private fun readString(state: State<String?>): String? = state.value

private fun readResumePrompt(state: State<ResumePromptState?>): ResumePromptState? = state.value

private fun readFlagC(state: State<Boolean>): Boolean = state.value

private fun readFlagD(state: State<Boolean>): Boolean = state.value

private fun readFlagE(state: State<Boolean>): Boolean = state.value

private fun readCategoryList(state: State<List<Category>>): List<Category> = state.value

private fun readInt(state: State<Int>): Int = state.value

private fun readLong(state: State<Long>): Long = state.value

private fun readFlagF(state: State<Boolean>): Boolean = state.value

private fun readChannelList(state: State<List<Channel>>): List<Channel> = state.value

private fun readChannelListAlt(state: State<List<Channel>>): List<Channel> = state.value

private fun readCategory(state: State<Category?>): Category? = state.value

private fun readIntAlt(state: State<Int>): Int = state.value

private fun readProgramListAlt(state: State<List<Program>>): List<Program> = state.value

private fun readFlagG(state: State<Boolean>): Boolean = state.value

/**
 * A non-null value here goes with pending numeric channel input, which the model reports through
 * hasPendingNumericChannelInput.
 */
private fun readNumericChannelInput(state: State<NumericChannelInputState?>): NumericChannelInputState? = state.value

private fun readTrackList(state: State<List<PlayerTrack>>): List<PlayerTrack> = state.value

private fun readTrackListAlt(state: State<List<PlayerTrack>>): List<PlayerTrack> = state.value

private fun readTrackListAltTwo(state: State<List<PlayerTrack>>): List<PlayerTrack> = state.value

private fun readAspectRatio(state: State<AspectRatio>): AspectRatio = state.value

private fun readFlagH(state: State<Boolean>): Boolean = state.value

private fun readDiagnostics(state: State<PlayerDiagnosticsUiState>): PlayerDiagnosticsUiState = state.value

/**
 * A null notice means nothing is shown, which is the same test backPressAction uses before
 * dismissing one.
 */
private fun readNotice(state: State<PlayerNoticeState?>): PlayerNoticeState? = state.value

private fun readRecording(state: State<RecordingItem?>): RecordingItem? = state.value

private fun readFlagI(state: State<Boolean>): Boolean = state.value

private fun readStringAlt(state: State<String>): String = state.value

private fun readFloat(state: State<Float>): Float = state.value

private fun readFlagJ(state: State<Boolean>): Boolean = state.value

private fun readAudioVideoOffset(state: State<PlayerAudioVideoOffsetUiState>): PlayerAudioVideoOffsetUiState = state.value

private fun readCastConnection(state: State<CastConnectionState>): CastConnectionState = state.value

private fun readSeekPreview(state: State<SeekPreviewState?>): SeekPreviewState? = state.value

private fun readFlagK(state: State<Boolean>): Boolean = state.value

private fun readTimeshift(state: State<PlayerTimeshiftUiState?>): PlayerTimeshiftUiState? = state.value

private fun readSleepTimer(state: State<SleepTimerUiState?>): SleepTimerUiState? = state.value

private fun readIntAltTwo(state: State<Int>): Int = state.value

/**
 * Writes the TrackType directly; null clears the selection, as in setTrackSelectionDialog.
 */
private fun setTrackType(state: MutableState<TrackType?>, type: TrackType?) {
    state.value = type
}

private fun readFlagL(state: State<Boolean>): Boolean = state.value

/**
 * Writes a nullable String into the holder as given, null included.
 */
private fun setString(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readFloatState(state: State<Float>): Float = state.value

/**
 * Returns the PlayerStats held in the state, without copying or changing it.
 */
private fun readPlayerStats(state: State<PlayerStats>): PlayerStats = state.value

private fun readLongFirst(state: State<Long>): Long = state.value

private fun readLongSecond(state: State<Long>): Long = state.value
