/*
 * Shows one live player tile per active slot and lets the D-pad choose which slot's audio plays.
 * The slots, engines and uiState flows come from MultiViewViewModel. The keys of engines are the
 * indices of the slots that have a player, and slots is read by those same indices for the tile
 * names. Playback starts only after the connection-limit read completes and stops when the screen
 * leaves composition.
 */
package com.bririro.app.ui.screens.multiview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.PlayerRenderView
import com.bririro.app.ui.components.shell.StatusPill
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.design.FocusSpec
import com.bririro.player.PlayerSurfaceResizeMode

/** The workspace: the active slots side by side (two rows from three), audio from the pinned slot, OK pins it. */
@Composable
fun MultiViewScreen(viewModel: MultiViewViewModel = hiltViewModel()) {
    val slots by viewModel.slotsFlow.collectAsStateWithLifecycle()
    val engines by viewModel.engines.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val firstFocus = remember { FocusRequester() }
    // Keyed on Unit, so the stop runs once, when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { viewModel.stopPlayback() } }
    // A source's slots play once its connection limit is known, never more than it allows.
    LaunchedEffect(Unit) {
        // If the screen leaves before the limit is known, this coroutine is cancelled and
        // startPlayback is never called.
        viewModel.connectionLimitRead.await()
        viewModel.startPlayback()
    }
    // Keyed on whether any engine exists, so focus is requested once players appear. runCatching
    // absorbs the exception requestFocus throws when the requester is not attached yet.
    LaunchedEffect(engines.isNotEmpty()) { runCatching { firstFocus.requestFocus() } }
    // Sorting fixes both the tile order and which tile takes first focus.
    val active = engines.keys.sorted()
    Column(
        Modifier.fillMaxSize().background(AppColors.canvas).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // One or two slots share a single row, and three or more go in rows of two. Example: three
        // slots give [[a, b], [c]], and c's weight makes it fill its row. coerceAtLeast(1) is
        // needed because chunked(0) throws on an empty map.
        active.chunked(if (active.size > 2) 2 else active.size.coerceAtLeast(1)).forEach { row ->
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { index ->
                    var focused by remember { mutableStateOf(false) }
                    Box(
                        Modifier.weight(1f).fillMaxSize()
                            .then(if (index == active.first()) Modifier.focusRequester(firstFocus) else Modifier)
                            .onFocusChanged { focused = it.isFocused }
                            .onKeyEvent { event ->
                                val ok = event.key == Key.DirectionCenter || event.key == Key.Enter
                                // Pinning happens on key up, but both the down and up events are
                                // consumed, so OK does not reach other handlers.
                                if (ok && event.type == KeyEventType.KeyUp) viewModel.pinAudioToSlot(index)
                                ok
                            }
                            .focusable()
                            .border(BorderStroke(FocusSpec.borderWidth, if (focused) AppColors.focus else AppColors.outline))
                    ) {
                        engines[index]?.let { PlayerRenderView(it, PlayerSurfaceResizeMode.FIT, Modifier.fillMaxSize()) }
                        Row(Modifier.align(Alignment.TopStart).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // getOrNull gives an empty label when an engine's index has no slot.
                            StatusPill(text = slots.getOrNull(index)?.name.orEmpty(), containerColor = AppColors.brandMuted)
                            if (uiState.pinnedAudioSlotIndex == index) {
                                StatusPill(text = stringResource(R.string.multiview_audio_active), containerColor = AppColors.brand)
                            }
                        }
                    }
                }
            }
        }
        // Shown only when no engine exists, below the empty grid.
        if (active.isEmpty()) Text(stringResource(R.string.multiview_planner_empty), color = AppColors.textSecondary)
    }
}
