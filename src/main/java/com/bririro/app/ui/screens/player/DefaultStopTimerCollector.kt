/*
 * Stores each emitted stop-playback timer value after passing it through
 * sanitizePlaybackTimerMinutes with the view model's shared timer presets.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class DefaultStopTimerCollector(private val viewModel: PlayerViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = viewModel.run { defaultStopPlaybackTimerMinutes = sanitizePlaybackTimerMinutes(value, PlayerViewModel.PLAYBACK_TIMER_PRESETS_MINUTES) }
}
