/*
 * Toggles a reminder for a program, cancelling it when already scheduled and scheduling it
 * otherwise, then reloads the reminder state for that channel and program.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program

internal suspend fun EpgViewModel.toggleProgramReminderState(
    isScheduled: Boolean,
    providerId: Long,
    channelId: String,
    program: Program,
    channel: Channel
) {
    if (isScheduled) {
        programReminderManager.cancelReminder(
            providerId = providerId,
            channelId = channelId,
            programTitle = program.title,
            programStartTime = program.startTime
        )
    } else {
        programReminderManager.scheduleReminder(providerId, channelId, channel.name, program)
    }
    // Runs after either branch, so the state is read back rather than flipped locally.
    loadProgramReminderState(channel, program)
}
