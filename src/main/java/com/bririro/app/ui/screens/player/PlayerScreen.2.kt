package com.bririro.app.ui.screens.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.bririro.app.MainActivity
import com.bririro.app.cast.CastConnectionState
import com.bririro.app.ui.notifications.NotificationPermissionGate
import com.bririro.app.ui.screens.player.overlay.ChannelInfoOverlay
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingItem
import com.bririro.player.TrackType

// Content of the channel info overlay: reads the screen state and passes it,
// together with the callbacks, to ChannelInfoOverlay.
@Composable
private fun AnimatedVisibilityScope.PlayerOverlayContent(
    activity: MainActivity,
    model: PlayerViewModel,
    rootFocusRequester: FocusRequester,
    overlayCurrentChannel: Channel?,
    overlayChannelIndex: Int,
    overlayCurrentProgram: Program?,
    overlayNextProgram: Program?,
    overlayCurrentCategoryName: String?,
    overlayRecording: RecordingItem?,
    notificationPermissionGate: NotificationPermissionGate,
    resolvedOverlayAspectRatio: AspectRatio,
    resolvedOverlayVideoFormat: VideoFormat,
    showControlsOverlay: State<Boolean>,
    showChannelInfo: MutableState<Boolean>,
    subtitleTracks: List<PlayerTrack>,
    audioTracks: List<PlayerTrack>,
    videoTracks: List<PlayerTrack>,
    liveTimeshiftAvailable: Boolean,
    isRecording: Boolean,
    showSubtitleMenu: MutableState<Boolean>,
    showAudioMenu: MutableState<Boolean>,
    showVideoMenu: MutableState<Boolean>,
    showAspectMenu: MutableState<Boolean>,
    selectedTrackType: MutableState<TrackType?>,
    hasReceivedPlaybackFrame: Boolean,
    castConnectionState: CastConnectionState,
    timeshiftState: PlayerTimeshiftUiState,
    onExit: () -> Unit
) {
    // The EPG and last-category actions close this overlay before opening the next one, so the two
    // are not left open together. The variant count falls back to 0 when there is no current
    // channel. The cast indicator counts only the CONNECTED state as connected, so any other state
    // shows as not connected. Reading showControlsOverlay.value here makes this content recompose
    // whenever that state changes.
    ChannelInfoOverlay(
        currentChannel = overlayCurrentChannel,
        channelIndex = overlayChannelIndex,
        currentProgram = overlayCurrentProgram,
        nextProgram = overlayNextProgram,
        focusRequester = rootFocusRequester,
        currentCategoryName = overlayCurrentCategoryName,
        onDismiss = { closeChannelInfoOverlay(model) },
        onDismissRef = model::hideChannelInfo,
        onOpenEpg = {
            closeChannelInfoOverlay(model)
            openEpgOverlay(model)
        },
        onOpenLastCategory = {
            closeChannelInfoOverlay(model)
            openLastVisitedCategory(model)
        },
        recordingStatus = overlayRecording?.status,
        onRequestNotificationPermission = { requestNotificationPermission(notificationPermissionGate, model) },
        onDismissNotificationNotice = model::dismissNotificationNotice,
        onNotificationPermissionDenied = { notificationPermissionDenied(notificationPermissionGate, model) },
        onNotificationPermissionGranted = { notificationPermissionGranted(notificationPermissionGate, model) },
        onOpenNotificationSettings = { openNotificationSettings(notificationPermissionGate, model) },
        onRestartProgram = { restartCurrentProgram(model) },
        onDisplayInfo = { setChannelInfoVisible(showChannelInfo, true) },
        onToggleAspectRatio = { toggleAspectRatio(model) },
        onToggleDiagnostics = { toggleDiagnostics(model) },
        onToggleOverlay = { toggleOverlayShown(model, showControlsOverlay) },
        onOverlayInfoRef = model::showOverlayInfo,
        onOverlayOpenLiveTvRef = model::openLiveTv,
        onOpenGuideRef = model::openGuide,
        overlayIndicatorVisible = showControlsOverlay.value,
        customAspectRatioLabel = resolvedOverlayAspectRatio.modeName,
        liveTimeshiftAvailable = liveTimeshiftAvailable,
        onDisplaySubtitles = { setSubtitleMenuVisible(showSubtitleMenu, true) },
        audioTrackCount = audioTracks.size,
        subtitleCount = subtitleTracks.size,
        videoTrackCount = videoTracks.size,
        variantCount = overlayCurrentChannel?.variants?.size ?: 0,
        isRecording = isRecording,
        onRecordingRef = model::toggleRecording,
        onShowSubtitles = { setSelectedTrackType(selectedTrackType, TrackType.TEXT) },
        onShowAudio = { setSelectedTrackType(selectedTrackType, TrackType.AUDIO) },
        onShowVideo = { setSelectedTrackType(selectedTrackType, TrackType.VIDEO) },
        onDisplayAudioMenu = { setAudioMenuVisible(showAudioMenu, true) },
        onDisplayVideoMenu = { setVideoMenuVisible(showVideoMenu, true) },
        hasReceivedPlaybackFrame = hasReceivedPlaybackFrame,
        onExitPlayer = onExit,
        isCastConnected = castConnectionState == CastConnectionState.CONNECTED,
        onCastToDevice = { connectCast(model, activity) },
        onCastRef = model::stopCasting,
        timeshiftState = timeshiftState,
        onAspectMenuVisibleChanged = { setAspectMenuVisible(showAspectMenu, it) },
        videoResolution = resolvedOverlayVideoFormat.resolutionLabel.takeIf {
            // A blank label, or a format marked empty, gives null instead of a string, so the
            // overlay gets no resolution text.
            it.isNotBlank() && !resolvedOverlayVideoFormat.isEmpty
        }
    )
}
