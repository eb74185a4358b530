/*
 * Suspends while the view model loads reminder state for the given channel and program.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program

internal suspend fun loadProgramReminderState(
    viewModel: EpgViewModel,
    channel: Channel,
    program: Program
) {
    viewModel.loadProgramReminderState(channel, program)
}
