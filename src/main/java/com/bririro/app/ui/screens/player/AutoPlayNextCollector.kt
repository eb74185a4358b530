/*
 * Copies each emitted auto-play-next setting into the view model's flag, replacing the previous
 * value.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class AutoPlayNextCollector(private val viewModel: PlayerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = viewModel.run { autoPlayNextEpisodeEnabled = value }
}
