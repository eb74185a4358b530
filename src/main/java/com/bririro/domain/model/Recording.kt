/*
 * Models a recording from request to result. A RecordingRequest holds what to record, when, and
 * how often. A RecordingItem adds an id and a status, and it gains an output path or a failure
 * reason as it moves through RecordingStatus. Both share the same time window and recurrence
 * fields.
 */
package com.bririro.domain.model

/**
 * A request to record a live channel from [startTimeMs] to [endTimeMs] (epoch milliseconds).
 * [contentId] is the channel id; [programTitle] is null for a manual recording.
 */
data class RecordingRequest(
    val providerId: Long,
    val contentId: Long,
    val contentName: String,
    val streamUrl: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val programTitle: String? = null,
    val recurrence: RecordingRecurrence = RecordingRecurrence.NONE
)

/**
 * A scheduled, running or finished recording. [outputPath] is set once a file exists;
 * [failureReason] is set when [status] is FAILED.
 */
data class RecordingItem(
    val id: Long = 0L,
    val providerId: Long,
    val contentId: Long,
    val contentName: String,
    val streamUrl: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val programTitle: String? = null,
    val recurrence: RecordingRecurrence = RecordingRecurrence.NONE,
    val status: RecordingStatus = RecordingStatus.SCHEDULED,
    val outputPath: String? = null,
    val failureReason: String? = null
)

/** How a scheduled recording repeats. */
enum class RecordingRecurrence {
    /**
     * This is the default for both requests and items, so a recording runs once unless a repeat is
     * chosen.
     */
    NONE,
    DAILY,
    WEEKLY
}

/** The life of a recording. */
enum class RecordingStatus {
    /**
     * A new RecordingItem starts here unless another status is given.
     */
    SCHEDULED,
    RECORDING,
    COMPLETED,
    FAILED,
    CANCELLED
}
