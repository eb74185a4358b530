package com.bririro.domain.usecase

import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingRecurrence

/** A request to record [program] of [channel]; [customTitle] replaces the program title when set. */
data class ScheduleRecordingCommand(
    val contentType: ContentType,
    val providerId: Long,
    val channel: Channel,
    val streamUrl: String,
    val program: Program,
    val customTitle: String?,
    val recurrence: RecordingRecurrence
)
