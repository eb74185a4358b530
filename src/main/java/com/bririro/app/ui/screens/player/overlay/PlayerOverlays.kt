package com.bririro.app.ui.screens.player.overlay

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.app.ui.screens.player.PlayerNoticeState
import com.bririro.app.ui.screens.player.PlayerTimeshiftUiState
import com.bririro.app.ui.screens.player.SeekPreviewState
import com.bririro.app.ui.screens.player.SleepTimerUiState
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val panel = Modifier.background(AppColors.canvas.copy(alpha = 0.88f))

private fun clock(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

private fun duration(ms: Long): String = (ms / 1000).let { "%d:%02d".format(it / 60, it % 60) }

/** One row of an overlay list. */
@Composable
private fun OverlayRow(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, onLongClick: (() -> Unit)? = null, current: Boolean = false) {
    TvClickableSurface(onClick = onClick, modifier = modifier.fillMaxWidth(), onLongClick = onLongClick) {
        Text(text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = if (current) AppColors.brand else AppColors.textPrimary)
    }
}

@Composable
internal fun OverlayButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    Button(onClick = onClick, modifier = modifier) { Text(label) }

/** A row of a choice list: the label, marked when selected. */
@Composable
fun TrackSelectionItem(label: String, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) =
    OverlayRow(if (isSelected) "✓ $label" else label, onClick, modifier, current = isSelected)

fun formatTimerPresetLabel(minutes: Int): String = if (minutes == 0) "Off" else "$minutes min"

@Composable
fun DiagnosticsScrollCue(text: String) =
    Text(text, Modifier.fillMaxWidth().padding(4.dp), color = AppColors.textTertiary, style = MaterialTheme.typography.labelMedium)

/** The live categories, at the start edge; a locked one shows a lock and does not open. */
@Composable
fun CategoryListOverlay(
    categories: List<Category>,
    selectedId: Long,
    requester: FocusRequester,
    isLocked: (Category) -> Boolean,
    onSelect: (Category) -> Unit,
    onClose: () -> Unit,
    onAction: (Category) -> Unit
) {
    LazyColumn(panel.fillMaxHeight().width(320.dp).padding(12.dp)) {
        item(content = categoriesHeader)
        itemsIndexed(categories, key = { _, c -> c.id }) { i, category ->
            val locked = isLocked(category)
            OverlayRow(
                if (locked) "🔒 ${category.name}" else category.name,
                onClick = { if (!locked) onSelect(category) },
                modifier = if (category.id == selectedId || (i == 0 && categories.none { it.id == selectedId })) Modifier.focusRequester(requester) else Modifier,
                onLongClick = { if (!locked) onAction(category) },
                current = category.id == selectedId
            )
        }
        item { OverlayRow("Close", onClose) }
    }
}

/** The channel's guide at the end edge: now, next and what follows; a later entry can be recorded. */
@Composable
fun EpgOverlay(
    channel: Channel,
    index: Int,
    program: Program,
    nextProgram: Program,
    programs: List<Program>,
    onClose: () -> Unit,
    onHide: () -> Unit,
    onAction: (Program) -> Unit
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        LazyColumn(panel.fillMaxHeight().width(380.dp).padding(12.dp)) {
            item { Text("${channel.number.takeIf { it > 0 } ?: (index + 1)}  ${channel.name}", style = MaterialTheme.typography.titleMedium) }
            item { Text("Now: ${program.title}", color = AppColors.brand) }
            item { Text("Next: ${clock(nextProgram.startTime)} ${nextProgram.title}", color = AppColors.textSecondary) }
            item(content = upcomingScheduleHeader)
            itemsIndexed(programs.filter { it.endTime > program.startTime }, key = { _, p -> p.startTime }) { _, p ->
                OverlayRow("${clock(p.startTime)}  ${p.title}", { onAction(p) }, current = p.startTime == program.startTime)
            }
            item { Row { OverlayButton("Hide", onHide); OverlayButton("Close", onClose) } }
        }
    }
}

/** The channels of the current category at the start edge; OK zaps, a long press shows the channel's info. */
@Composable
fun AnimatedVisibilityScope.ChannelListOverlay(
    channels: List<Channel>,
    visibleChannels: List<Channel>,
    currentChannelId: Long,
    initialFocusRequester: FocusRequester,
    categoryName: String?,
    onLastCategoryClick: () -> Unit,
    onCategoriesClick: () -> Unit,
    onChannelClick: (Channel) -> Unit,
    onDismiss: () -> Unit,
    onChannelAction: (Channel) -> Unit
) {
    val listState = rememberLazyListState()
    Box(panel.fillMaxHeight().width(360.dp)) {
        LazyColumn(Modifier.padding(12.dp), state = listState) {
            item { OverlayRow(categoryName ?: "Channels", onCategoriesClick) }
            item(content = channelListHint)
            if (categoryName != null) item { OverlayRow("Last group", onLastCategoryClick) }
            if (categoryName != null) item(content = lastGroupHint)
            itemsIndexed(visibleChannels, key = { _, c -> c.id }) { i, channel ->
                val number = channel.number.takeIf { it > 0 } ?: (channels.indexOf(channel) + 1)
                OverlayRow(
                    "$number  ${channel.name}", { onChannelClick(channel) },
                    if (channel.id == currentChannelId || (i == 0 && visibleChannels.none { it.id == currentChannelId })) Modifier.focusRequester(initialFocusRequester) else Modifier,
                    onLongClick = { onChannelAction(channel) },
                    current = channel.id == currentChannelId
                )
            }
            item { OverlayRow("Close", onDismiss) }
        }
        AnimatedVisibility(listState.canScrollBackward, Modifier.align(Alignment.TopCenter), content = topScrollCueBackground)
        AnimatedVisibility(listState.canScrollForward, Modifier.align(Alignment.BottomCenter), content = bottomScrollCueBackground)
    }
}

/** A short message at the top, with its action when it has one. */
@Composable
fun AnimatedVisibilityScope.PlayerNoticeBanner(state: PlayerNoticeState?, onDismiss: () -> Unit, onAction: ((String) -> Unit)?) {
    if (state == null) return
    Row(panel.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(state.message, Modifier.weight(1f))
        if (state.actionLabel != null && onAction != null) OverlayButton(state.actionLabel, { onAction(state.actionLabel) })
        OverlayButton("Dismiss", onDismiss)
    }
}

/** The live channel's banner: number, name, now/next and the channel's actions. */
@Composable
fun AnimatedVisibilityScope.ChannelInfoOverlay(
    currentChannel: Channel?,
    channelIndex: Int,
    currentProgram: Program?,
    nextProgram: Program?,
    focusRequester: FocusRequester,
    currentCategoryName: String?,
    onDismiss: () -> Unit,
    onDismissRef: () -> Unit,
    onOpenEpg: () -> Unit,
    onOpenLastCategory: () -> Unit,
    recordingStatus: RecordingStatus?,
    onRequestNotificationPermission: () -> Unit,
    onDismissNotificationNotice: () -> Unit,
    onNotificationPermissionDenied: () -> Unit,
    onNotificationPermissionGranted: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onRestartProgram: () -> Unit,
    onDisplayInfo: () -> Unit,
    onToggleAspectRatio: () -> Unit,
    onToggleDiagnostics: () -> Unit,
    onToggleOverlay: () -> Unit,
    onOverlayInfoRef: () -> Unit,
    onOverlayOpenLiveTvRef: () -> Unit,
    onOpenGuideRef: () -> Unit,
    overlayIndicatorVisible: Boolean,
    customAspectRatioLabel: String,
    liveTimeshiftAvailable: Boolean,
    onDisplaySubtitles: () -> Unit,
    audioTrackCount: Int,
    subtitleCount: Int,
    videoTrackCount: Int,
    variantCount: Int,
    isRecording: Boolean,
    onRecordingRef: () -> Unit,
    onShowSubtitles: () -> Unit,
    onShowAudio: () -> Unit,
    onShowVideo: () -> Unit,
    onDisplayAudioMenu: () -> Unit,
    onDisplayVideoMenu: () -> Unit,
    hasReceivedPlaybackFrame: Boolean,
    onExitPlayer: () -> Unit,
    isCastConnected: Boolean,
    onCastToDevice: () -> Unit,
    onCastRef: () -> Unit,
    timeshiftState: PlayerTimeshiftUiState,
    onAspectMenuVisibleChanged: (Boolean) -> Unit,
    videoResolution: String?
) {
    if (currentChannel == null) return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(panel.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${currentChannel.number.takeIf { it > 0 } ?: (channelIndex + 1)}", color = AppColors.brand, style = MaterialTheme.typography.titleLarge)
                Text(currentChannel.name, style = MaterialTheme.typography.titleLarge)
                currentCategoryName?.let { Text(it, color = AppColors.textTertiary) }
                videoResolution?.let { Text(it, color = AppColors.success) }
                if (recordingStatus == RecordingStatus.RECORDING) Text("● REC", color = AppColors.live)
                if (liveTimeshiftAvailable) Text("Timeshift ${timeshiftState.depthMs / 60_000} min", color = AppColors.textTertiary)
            }
            currentProgram?.let { Text("${clock(it.startTime)}–${clock(it.endTime)}  ${it.title}") }
            nextProgram?.let { Text("Next: ${clock(it.startTime)}  ${it.title}", color = AppColors.textSecondary) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OverlayButton("Guide", onOpenEpg, Modifier.focusRequester(focusRequester))
                OverlayButton("Channels", onOpenLastCategory)
                OverlayButton(if (isRecording) "Stop Recording" else "Record", onRecordingRef)
                if (audioTrackCount > 1) OverlayButton("Audio", onShowAudio)
                if (subtitleCount > 0) OverlayButton("Subtitles", onShowSubtitles)
                if (videoTrackCount > 1 || variantCount > 0) OverlayButton("Quality", onShowVideo)
                Button(onClick = onToggleAspectRatio) { AnimatedContent(customAspectRatioLabel, content = iconSwapLabel) }
                OverlayButton("Restart", onRestartProgram)
                OverlayButton("Diagnostics", onToggleDiagnostics)
                OverlayButton(if (isCastConnected) "Stop Cast" else "Cast", if (isCastConnected) onCastRef else onCastToDevice)
                TvClickableSurface(onClick = onDismiss, content = closeButtonLabel)
            }
        }
    }
}

/** The playback controls: title, timeline and buttons; shown while [showControls]. */
@Composable
fun PlayerControlsOverlay(
    showControls: Boolean,
    title: String,
    subtitle: String,
    isLive: Boolean,
    isSeekable: Boolean,
    currentProgram: Program?,
    currentChannelName: String,
    currentChannelNumber: Int,
    currentPosition: Long,
    duration: Long,
    currentTimeLabel: String,
    currentIndex: Int,
    channelCount: Int,
    zappingCountdown: Int,
    recordingStatus: RecordingStatus?,
    isRecording: Boolean,
    currentVolume: Float,
    premiumStatus: String?,
    sleepTimerState: SleepTimerUiState,
    timeshiftState: PlayerTimeshiftUiState,
    playPauseFocusRequester: FocusRequester,
    primaryUtilityFocusRequester: FocusRequester,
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
    onDismissOverlay: () -> Unit,
    modifier: Modifier = Modifier
) {
    if (!showControls) return
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(panel.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                if (subtitle.isNotEmpty()) Text(subtitle, color = AppColors.textSecondary)
                Text(currentTimeLabel, color = AppColors.textTertiary)
                if (sleepTimerState.minutes > 0) Text("Sleep ${duration(sleepTimerState.remainingMs)}", color = AppColors.warning)
                if (isRecording) Text("● REC", color = AppColors.live)
                if (canTimeshift && timeshiftState.behindLiveMs >= 1_000) Text("${duration(timeshiftState.behindLiveMs)} behind live", color = AppColors.warning)
            }
            if (isLive) currentProgram?.let { Text(it.title, color = AppColors.brand) }
            if (isSeekable && duration > 0) {
                Box(Modifier.fillMaxWidth().height(4.dp).background(AppColors.outline)) {
                    Box(Modifier.fillMaxWidth((currentPosition.toFloat() / duration).coerceIn(0f, 1f)).height(4.dp).background(AppColors.brand))
                }
                Text("${duration(currentPosition)} / ${duration(duration)}", color = AppColors.textSecondary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isLive) OverlayButton("Previous", onPreviousChannel)
                if (isSeekable) OverlayButton("-10s", onSeekBackward)
                OverlayButton("Play/Pause", onTogglePlayback, Modifier.focusRequester(playPauseFocusRequester))
                if (isSeekable) OverlayButton("+10s", onSeekForward)
                if (isLive) OverlayButton("Next", onNextChannel)
                if (isLive) OverlayButton(if (isRecording) "Stop Recording" else "Record", onRecord)
                if (isLive) OverlayButton("Schedule", onOpenRecordingOptions)
                if (canTimeshift) {
                    OverlayButton("Pause Live", onTimeshiftPause)
                    OverlayButton("Resume", onTimeshiftResume)
                    OverlayButton("Rewind", onTimeshiftRewind)
                    OverlayButton("Forward", onTimeshiftForward)
                    OverlayButton("Live", onTimeshiftLive)
                }
                OverlayButton("Aspect", onAspect, Modifier.focusRequester(primaryUtilityFocusRequester))
                if (showSubtitleControl) OverlayButton("Subtitles", onSubtitle)
                OverlayButton("Audio", onAudioTrack)
                OverlayButton("Quality", onQuality)
                OverlayButton("Sleep Timer", onSleepTimer)
                OverlayButton("Cast", onCastMedia)
                if (isLive) OverlayButton("Info", onShowInfo)
            }
        }
    }
}
