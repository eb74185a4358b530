/*
 * Stores each emitted idle standby timer value after passing it through
 * sanitizePlaybackTimerMinutes with the view model's shared timer presets.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class DefaultIdleStandbyTimerCollector(private val viewModel: PlayerViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = viewModel.run { defaultIdleStandbyTimerMinutes = sanitizePlaybackTimerMinutes(value, PlayerViewModel.PLAYBACK_TIMER_PRESETS_MINUTES) }
}
