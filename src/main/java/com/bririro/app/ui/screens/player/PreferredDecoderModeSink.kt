/*
 * Records each preferred decoder mode on the view model and pushes it to the paired engine.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.DecoderMode
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

internal class PreferredDecoderModeSink<T>(private val viewModel: PlayerViewModel) : FlowCollector<Pair<PlayerEngine, DecoderMode>> {
    override suspend fun emit(pair: Pair<PlayerEngine, DecoderMode>) {
        val (engine, mode) = pair
        viewModel.preferredDecoderMode = mode
        // After a software-decoder retry the mode is only recorded, not applied to the engine.
        if (!viewModel.hasRetriedWithSoftwareDecoder) {
            engine.decoderMode = mode
            // This is a reference check, so an engine that is not the view model's current one
            // gets the mode without the view model being told.
            if (engine === viewModel.playerEngine) {
                viewModel.updateDecoderMode(mode)
            }
        }
    }
}
