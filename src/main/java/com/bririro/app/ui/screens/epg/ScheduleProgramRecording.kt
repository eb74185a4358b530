/*
 * Schedules a live recording for a guide program and reports the outcome through the UI state. On
 * success a message names the program. On an error whose text mentions conflicts, the overlapping
 * recordings are looked up and stored with a ready-built request so the user can resolve the
 * clash. Any other failure, or a conflict that finds no recordings, ends in an error message.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.Result
import com.bririro.domain.usecase.ScheduleRecordingCommand
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.scheduleProgramRecording(
    channel: Channel,
    program: Program,
    recurrence: RecordingRecurrence
) {
    when (val result = scheduleRecording(
        ScheduleRecordingCommand(
            contentType = ContentType.LIVE,
            providerId = channel.providerId,
            channel = channel,
            streamUrl = channel.streamUrl,
            program = program,
            null,
            recurrence = recurrence
        )
    )) {
        is Result.Success -> {
            _uiState.update { it.copy(message = "Recording scheduled: ${program.title}") }
        }
        is Result.Error -> {
            val errorMsg = result.message.orEmpty()
            if (errorMsg.contains("conflicts", ignoreCase = true)) {
                // The check starts at the current time for a program already airing, so one that
                // began ten minutes ago is checked from now to its end.
                val effectiveStart = maxOf(System.currentTimeMillis(), program.startTime)
                val conflicts = recordingManager.getConflictingRecordings(
                    startTimeMs = effectiveStart,
                    endTimeMs = program.endTime,
                    providerId = channel.providerId
                )
                if (conflicts.isNotEmpty()) {
                    // A program without a title is shown by its channel name instead.
                    val newTitle = program.title ?: channel.name
                    _uiState.update { state ->
                        state.copy(
                            pendingRecordingConflict = RecordingConflictInfo(
                                conflictingRecordings = conflicts,
                                pendingRequest = RecordingRequest(
                                    providerId = channel.providerId,
                                    contentId = channel.id,
                                    contentName = channel.name,
                                    streamUrl = channel.streamUrl,
                                    startTimeMs = effectiveStart,
                                    endTimeMs = program.endTime,
                                    programTitle = program.title,
                                    recurrence = recurrence
                                ),
                                newTitle = newTitle
                            )
                        )
                    }
                    // Returning here keeps the generic error message below from being set
                    // alongside the pending conflict.
                    return
                }
            }

            // A blank error text is replaced by a fixed fallback message.
            _uiState.update { it.copy(message = errorMsg.ifBlank { "Failed to schedule recording" }) }
        }
        else -> Unit
    }
}
