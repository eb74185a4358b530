/*
 * Draws the player's dialogs and small panels with Compose for TV: choice lists, playback speed,
 * sleep timer, episode picker, resume and autoplay prompts, diagnostics, A/V offset, and the error
 * and permission dialogs. Each one shows only the state it is given and reports choices through
 * callbacks. Lists attach a FocusRequester to their first row and hand it to FocusOnOpen, so the
 * remote starts on that row. Panels that do not use PremiumDialog share the box modifier.
 */
package com.bririro.app.ui.screens.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.bririro.app.ui.components.dialogs.PremiumDialog
import com.bririro.app.ui.components.dialogs.PremiumDialogFooterButton
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.app.ui.notifications.NotificationPermissionGate
import com.bririro.app.ui.screens.player.overlay.OverlayButton
import com.bririro.app.ui.screens.player.overlay.PlayerEpisodeSelectionItem
import com.bririro.app.ui.screens.player.overlay.PlayerResumePromptKeyFilter
import com.bririro.app.ui.screens.player.overlay.PlayerSleepTimerContentType
import com.bririro.app.ui.screens.player.overlay.PlayerSleepTimerDefaultContentType
import com.bririro.app.ui.screens.player.overlay.PlayerSleepTimerItem
import com.bririro.app.ui.screens.player.overlay.PlayerSleepTimerItemKey
import com.bririro.app.ui.screens.player.overlay.PlayerSleepTimerKeyFilter
import com.bririro.app.ui.screens.player.overlay.PlayerSpeedSelectionDefaultContentType
import com.bririro.app.ui.screens.player.overlay.PlayerSpeedSelectionItemKey
import com.bririro.app.ui.screens.player.overlay.PlayerSpeedSelectionKeyFilter
import com.bririro.app.ui.screens.player.overlay.TrackSelectionItem
import com.bririro.app.ui.screens.player.overlay.bottomScrollCue
import com.bririro.app.ui.screens.player.overlay.cancelLabel
import com.bririro.app.ui.screens.player.overlay.playNowLabel
import com.bririro.app.ui.screens.player.overlay.resumeLabel
import com.bririro.app.ui.screens.player.overlay.resumeStartOverLabel
import com.bririro.app.ui.screens.player.overlay.timerDisableLabel
import com.bririro.app.ui.screens.player.overlay.timerExtend30Label
import com.bririro.app.ui.screens.player.overlay.topScrollCue
import com.bririro.domain.model.Episode
import com.bririro.player.PlayerError

/**
 * Surface colour at 94 % opacity with 16 dp of padding.
 */
private val box = Modifier.background(AppColors.surface.copy(alpha = 0.94f)).padding(16.dp)

/** Focuses [requester] once the dialog's first row is laid out. */
@Composable
private fun FocusOnOpen(requester: FocusRequester) = LaunchedEffect(requester) { runCatching { requester.requestFocus() } }

/** A dialog listing [labels]; the one at [selected] is marked. */
@Composable
fun PlayerChoiceDialog(title: String, labels: List<String>, selected: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    // Attached to row 0 only. FocusOnOpen calls requestFocus inside runCatching, so a failed
    // request leaves focus where it was instead of throwing.
    val first = remember { FocusRequester() }
    PremiumDialog(title = title, onDismissRequest = onDismiss, content = {
        LazyColumn(Modifier.heightIn(max = 360.dp)) {
            // Rows are marked by index, so a selected value of -1 marks none.
            items(labels.size) { i ->
                TrackSelectionItem(labels[i], i == selected, { onSelect(i) }, if (i == 0) Modifier.focusRequester(first) else Modifier)
            }
        }
        FocusOnOpen(first)
    })
}

@Composable
fun PlaybackSpeedDialog(current: Float, onSelect: (Float) -> Unit, onDismiss: () -> Unit) {
    // A row is marked when its speed equals current exactly, so a speed outside PLAYBACK_SPEEDS
    // marks no row.
    val speeds = PlayerViewModel.PLAYBACK_SPEEDS
    val first = remember { FocusRequester() }
    PremiumDialog(title = "Playback Speed", onDismissRequest = onDismiss, content = {
        LazyColumn(Modifier.heightIn(max = 360.dp).onPreviewKeyEvent(PlayerSpeedSelectionKeyFilter)) {
            // Rows are keyed and typed from the speed list. Because the key filter sits in
            // onPreviewKeyEvent on the list, it sees key events before the focused row does.
            items(speeds.size, PlayerSpeedSelectionItemKey({ it!! }, speeds), PlayerSleepTimerContentType(PlayerSpeedSelectionDefaultContentType, speeds)) { i ->
                TrackSelectionItem("${speeds[i]}x", speeds[i] == current, { onSelect(speeds[i]) }, if (i == 0) Modifier.focusRequester(first) else Modifier)
            }
        }
        FocusOnOpen(first)
    })
}

@Composable
fun SleepTimerDialog(selectedMinutes: Int, onSelectMinutes: (Int) -> Unit, onDismiss: () -> Unit) {
    val options = PlayerViewModel.PLAYBACK_TIMER_PRESETS_MINUTES
    val first = remember { FocusRequester() }
    PremiumDialog(title = "Sleep Timer", onDismissRequest = onDismiss, content = {
        LazyColumn(Modifier.heightIn(max = 360.dp).onPreviewKeyEvent(PlayerSleepTimerKeyFilter)) {
            // The focus requester and the row index are passed into PlayerSleepTimerItem along
            // with the options and the current selection.
            items(options.size, PlayerSleepTimerItemKey({ it!! }, options), PlayerSleepTimerContentType(PlayerSleepTimerDefaultContentType, options)) { i ->
                PlayerSleepTimerItem(options, selectedMinutes, onSelectMinutes, options, first, i)
            }
        }
        FocusOnOpen(first)
    })
}

@Composable
fun EpisodePickerDialog(episodes: List<Episode>, currentEpisodeId: Long, onSelectEpisode: (Episode) -> Unit, onDismiss: () -> Unit) {
    val entry = remember { FocusRequester() }
    val season = remember { FocusRequester() }
    // Each season number appears once, in ascending order, as the row of season buttons.
    val seasons = episodes.map { it.seasonNumber }.distinct().sorted()
    // Starts on the season of currentEpisodeId, else the lowest season, else 1 when the list is
    // empty. Because it is keyed on seasons, a changed season list resets the choice.
    var chosen by remember(seasons) { mutableIntStateOf(episodes.firstOrNull { it.id == currentEpisodeId }?.seasonNumber ?: seasons.firstOrNull() ?: 1) }
    // Choosing another season refilters the episode rows below.
    val shown = episodes.filter { it.seasonNumber == chosen }
    PremiumDialog(title = "Episodes", onDismissRequest = onDismiss, content = {
        // The seasons above their episodes; the first episode's Up returns to the chosen season.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the chosen season's button takes the season requester, which the episode rows
            // use to go back Up.
            seasons.forEach { s -> OverlayButton(if (s == chosen) "✓ Season $s" else "Season $s", { chosen = s }, if (s == chosen) Modifier.focusRequester(season) else Modifier) }
        }
        LazyColumn(Modifier.heightIn(max = 360.dp)) {
            items(shown.size) { i ->
                PlayerEpisodeSelectionItem(shown, currentEpisodeId, shown.firstOrNull { it.id == currentEpisodeId }, entry, season, onSelectEpisode, i)
            }
        }
        FocusOnOpen(entry)
    })
}

@Composable
fun ResumePrompt(state: ResumePromptState, onResume: () -> Unit, onStartOver: () -> Unit) {
    val resume = remember { FocusRequester() }
    Column(box.width(360.dp).onPreviewKeyEvent(PlayerResumePromptKeyFilter), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Minutes are not wrapped into hours: 754 000 ms reads "12:34" and 3 725 000 ms reads
        // "62:05".
        Text("Resume from ${state.positionMs / 60_000}:%02d?".format(state.positionMs / 1000 % 60))
        // Resume holds the focus requester, so pressing Select as soon as the prompt opens resumes
        // playback.
        TvClickableSurface(onClick = onResume, modifier = Modifier.focusRequester(resume), content = resumeLabel)
        TvClickableSurface(onClick = onStartOver, content = resumeStartOverLabel)
    }
    FocusOnOpen(resume)
}

@Composable
fun AutoPlayCountdown(state: AutoPlayCountdownUiState, onPlayNow: () -> Unit, onCancel: () -> Unit) {
    // This panel has no requester, so focus does not move to it when it appears.
    Column(box.width(360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Next: ${state.nextTitle} in ${state.secondsLeft} s")
        TvClickableSurface(onClick = onPlayNow, content = playNowLabel)
        TvClickableSurface(onClick = onCancel, content = cancelLabel)
    }
}

@Composable
fun SleepTimerWarning(state: SleepTimerUiState, onExtend: () -> Unit, onDisable: () -> Unit) {
    Column(box, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows whole seconds, truncated, so 59 999 ms reads as 59 s.
        Text("Playback stops in ${state.remainingMs / 1000} s")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onExtend, content = timerExtend30Label)
            Button(onClick = onDisable, content = timerDisableLabel)
        }
    }
}

@Composable
fun DiagnosticsOverlay(state: PlayerDiagnosticsUiState) {
    val list = rememberLazyListState()
    // A missing decoder name shows "-". The FFmpeg row shows the version, "yes" when FFmpeg is
    // available without a known version, or "no".
    val rows = with(state) {
        listOf(
            "State: $playbackState", "Video decoder: ${videoDecoderName ?: "-"}", "Audio decoder: ${audioDecoderName ?: "-"}",
            "FFmpeg: ${if (ffmpegAvailable) ffmpegVersion ?: "yes" else "no"}", "Audio output: $audioOutputPath",
            "Decoder policy: $activeDecoderPolicy ($compatibilityDecisionSource)", "Surface: $renderSurfaceType",
            "Stalls: $videoStallCount", "A/V offset: $effectiveOffsetMs ms"
        )
    }
    Box(box.width(380.dp)) {
        LazyColumn(Modifier.heightIn(max = 300.dp), state = list) { items(rows.size) { Text(rows[it]) } }
        // Each cue is shown only while the list can scroll in that direction, as reported by the
        // LazyListState above.
        AnimatedVisibility(list.canScrollBackward, Modifier.align(Alignment.TopCenter), content = topScrollCue)
        AnimatedVisibility(list.canScrollForward, Modifier.align(Alignment.BottomCenter), content = bottomScrollCue)
    }
}

@Composable
fun AudioVideoOffsetOverlay(state: PlayerAudioVideoOffsetUiState, onPreview: (Int) -> Unit, onSave: () -> Unit, onClose: () -> Unit) {
    val first = remember { FocusRequester() }
    Column(box, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("A/V offset: ${state.effectiveOffsetMs} ms (global ${state.globalOffsetMs} ms)")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Steps are taken from the effective offset and are only previews until Save keeps
            // them. At 120 ms, -50 previews 70 ms.
            OverlayButton("-50 ms", { onPreview(state.effectiveOffsetMs - 50) }, Modifier.focusRequester(first))
            OverlayButton("+50 ms", { onPreview(state.effectiveOffsetMs + 50) })
            OverlayButton("Save", onSave)
            OverlayButton("Close", onClose)
        }
    }
    FocusOnOpen(first)
}

@Composable
fun ErrorRecoveryDialog(error: PlayerError, onRetry: () -> Unit, onMultiView: () -> Unit, onClose: () -> Unit) {
    // The error code is the subtitle, and an empty message falls back to a generic line.
    PremiumDialog(
        title = "Playback Error",
        subtitle = error.code,
        onDismissRequest = onClose,
        content = { Text(error.message.ifEmpty { "The stream could not be played." }, Modifier.fillMaxWidth()) },
        footer = {
            PremiumDialogFooterButton(label = "Retry", onClick = onRetry, isBrand = true)
            PremiumDialogFooterButton(label = "Multi-View", onClick = onMultiView)
            PremiumDialogFooterButton(label = "Close", onClick = onClose)
        }
    )
}

/** Asks for the notification permission a recording needs. */
@Composable
fun NotificationPermissionNotice(gate: NotificationPermissionGate) {
    // Dismissing the dialog and Not Now both report a refusal to the gate, while Allow and
    // Settings leave the result to the gate.
    PremiumDialog(
        title = "Allow Notifications",
        onDismissRequest = { gate.onPermissionResult(false) },
        content = { Text("Recordings report their progress through notifications.") },
        footer = {
            PremiumDialogFooterButton(label = "Allow", onClick = gate::requestPermission, isBrand = true)
            PremiumDialogFooterButton(label = "Settings", onClick = gate::openNotificationSettings)
            PremiumDialogFooterButton(label = "Not Now", onClick = { gate.onPermissionResult(false) })
        }
    )
}
