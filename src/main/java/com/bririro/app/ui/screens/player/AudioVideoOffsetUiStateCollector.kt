/*
 * Applies each offset snapshot by publishing its offsets as UI state, pushing the effective offset
 * to the snapshot's engine and recording it in diagnostics.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AudioVideoOffsetUiStateCollector(private val viewModel: PlayerViewModel) : FlowCollector<AudioVideoOffsetSnapshot> {
    override suspend fun emit(value: AudioVideoOffsetSnapshot) {
        viewModel.run {
            _audioVideoOffsetUiState.value = PlayerAudioVideoOffsetUiState(
                globalOffsetMs = value.globalOffsetMs,
                channelOverrideMs = value.channelOverrideMs,
                previewOffsetMs = value.previewOffsetMs,
                effectiveOffsetMs = value.effectiveOffsetMs
            )
            // The engine gets only the clamped effective offset, never the raw preview or
            // override; the snapshot's enabled flag is not read here.
            value.engine.setAudioVideoOffsetMs(value.effectiveOffsetMs)
            _playerDiagnostics.update { it.copy(effectiveOffsetMs = value.effectiveOffsetMs) }
        }
    }
}
