/*
 * Forwards every emitted live timeshift state to the view model, which applies it.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.timeshift.LiveTimeshiftState
import kotlinx.coroutines.flow.FlowCollector

internal class TimeshiftStateCollector(private val viewModel: PlayerViewModel) : FlowCollector<LiveTimeshiftState> {
    override suspend fun emit(value: LiveTimeshiftState) {
        viewModel.applyTimeshiftState(value)
    }
}
