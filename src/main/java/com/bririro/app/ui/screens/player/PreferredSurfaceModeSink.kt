/*
 * Stores each emitted surface mode on the view model as the preferred mode, then applies that same
 * mode to the paired engine.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

internal class PreferredSurfaceModeSink(
    private val viewModel: PlayerViewModel
) : FlowCollector<Pair<PlayerEngine, PlayerSurfaceMode>> {
    override suspend fun emit(value: Pair<PlayerEngine, PlayerSurfaceMode>) {
        val (engine, mode) = value
        viewModel.preferredSurfaceMode = mode
        engine.setSurfaceMode(mode)
    }
}
