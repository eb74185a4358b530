package com.bririro.app.ui.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririro.app.MainActivity
import com.bririro.app.ui.notifications.NotificationPermissionGate
import com.bririro.app.ui.screens.player.overlay.PlayerControlsOverlay
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.VideoFormat
import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerSurfaceResizeMode
import com.bririro.player.PlayerTrack

/**
 * Every recording entry point hands its model call to the gate's runRecordingAction rather than
 * calling the model directly, so recording starts only if and when the gate runs the block.
 */
private fun startManualRecordingAction(
    notificationGate: NotificationPermissionGate,
    model: PlayerViewModel
) {
    notificationGate.runRecordingAction {
        startManualRecording(model)
    }
}

private fun scheduleRecordingAction(
    notificationGate: NotificationPermissionGate,
    model: PlayerViewModel
) {
    notificationGate.runRecordingAction {
        scheduleRecording(model)
    }
}

private fun scheduleDailyRecordingAction(
    notificationGate: NotificationPermissionGate,
    model: PlayerViewModel
) {
    notificationGate.runRecordingAction {
        scheduleDailyRecording(model)
    }
}

private fun scheduleWeeklyRecordingAction(
    notificationGate: NotificationPermissionGate,
    model: PlayerViewModel
) {
    notificationGate.runRecordingAction {
        scheduleWeeklyRecording(model)
    }
}

/**
 * Takes the State rather than a Boolean so playing is read when the action fires, not when the
 * lambda was built; a playing player is paused, anything else is played.
 */
private fun togglePlaybackAction(
    model: PlayerViewModel,
    isPlayingState: State<Boolean>
) {
    if (isPlaying(isPlayingState)) {
        pause(model)
    } else {
        play(model)
    }
}

/**
 * With no owner activity, the route-chooser callback does nothing.
 */
private fun castCurrentMediaAction(
    model: PlayerViewModel,
    ownerActivity: MainActivity?
) {
    castCurrentMedia(model) {
        ownerActivity?.openCastRouteChooser()
    }
}

/**
 * The when has no else branch, so a new AspectRatio value will not compile until it is mapped
 * here.
 */
private fun AspectRatio.toPlayerSurfaceResizeMode(): PlayerSurfaceResizeMode =
    when (this) {
        AspectRatio.FIT -> PlayerSurfaceResizeMode.FIT
        AspectRatio.FILL -> PlayerSurfaceResizeMode.FILL
        AspectRatio.ZOOM -> PlayerSurfaceResizeMode.ZOOM
    }

// Null without a video format; falls back to the auto label when no specific track is selected.
private fun buildResolutionBadgeLabel(
    videoFormat: VideoFormat,
    videoTracks: List<PlayerTrack>,
    autoLabel: String
): String? {
    if (videoFormat.isEmpty) return null
    // Only the first selected track counts if several are marked selected.
    val selectedTrack = videoTracks.firstOrNull { it.isSelected }
    return when {
        selectedTrack == null -> autoLabel
        // The "__auto__" id shows the same auto label as having no selection at all.
        selectedTrack.id == "__auto__" -> autoLabel
        else -> selectedTrack.name
    }
}

/**
 * Position and duration are collected inside this host, so their frequent updates invalidate this
 * scope instead of the caller that builds the long argument list.
 */
@Composable
private fun PlayerControlsOverlayHost(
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
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and keeps
    // the last value it saw.
    val currentPosition by player.currentPosition.collectAsStateWithLifecycle()
    val playerDuration by player.duration.collectAsStateWithLifecycle()
    // isPlayingRecording is passed on as isRecording, and isLive defaults to false when the caller
    // omits it.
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
