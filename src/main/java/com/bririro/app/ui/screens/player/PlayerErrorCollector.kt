/*
 * Passes each non-null engine error to the view model's handlePlaybackError.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerError
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for playback errors.
 */
internal class PlayerErrorCollector(private val viewModel: PlayerViewModel) : FlowCollector<PlayerError?> {
    override suspend fun emit(value: PlayerError?) {
        // Null values are dropped without calling the view model.
        if (value != null) viewModel.handlePlaybackError(value)
    }
}
