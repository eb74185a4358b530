/*
 * Reacts to each timeshift configuration: it stores it, mirrors the enabled flag and depth into
 * the UI state, then tries to start live timeshift.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.timeshift.TimeshiftConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TimeshiftConfigCollector<T>(private val viewModel: PlayerViewModel) : FlowCollector<TimeshiftConfig> {
    override suspend fun emit(config: TimeshiftConfig) {
        viewModel.setTimeshiftConfig(config)
        viewModel._timeshiftUiState.update { state ->
            state.copy(enabled = config.enabled, depthMs = config.depthMs)
        }
        // This runs last, so the start check sees the new configuration.
        viewModel.maybeStartLiveTimeshift()
    }
}
