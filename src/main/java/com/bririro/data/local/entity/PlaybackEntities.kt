/*
 * Room rows for watch history, recording schedules, combined M3U profiles and per-device playback
 * compatibility, plus a lighter projection of history rows that list queries read. An entity
 * inserted with id 0 gets its id generated by Room. The unique indices allow only one row per key
 * combination, so the key columns decide what counts as the same item.
 */
package com.bririro.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.RecordingStatus

/** One watched item, unique per (contentId, contentType, providerId). */
@Entity(
    tableName = "playback_history",
    indices = [Index(value = ["contentId", "contentType", "providerId"], unique = true)]
)
/**
 * The unique index means one row per watched item, not one per viewing, so resumePositionMs,
 * watchCount and lastWatchedAt describe the item as a whole. contentType is a plain string that
 * the list mapper reads back with ContentType.valueOf, so it must hold an exact enum name. A new
 * row counts as one viewing.
 */
data class PlaybackHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val contentId: Long,
    val contentType: String,
    val providerId: Long,
    val streamKind: String? = null,
    val title: String,
    val streamUrl: String = "",
    val posterUrl: String? = null,
    val resumePositionMs: Long = 0L,
    val totalDurationMs: Long = 0L,
    val lastWatchedAt: Long = 0L,
    val watchCount: Int = 1,
    val seriesId: Long? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val episodeTitle: String? = null
)

/** The columns of `playback_history` the list queries select (all but streamUrl). */
data class PlaybackHistoryLiteEntity(
    val id: Long,
    val contentId: Long,
    val contentType: String,
    val providerId: Long,
    val streamKind: String?,
    val title: String,
    val posterUrl: String?,
    val resumePositionMs: Long,
    val totalDurationMs: Long,
    val lastWatchedAt: Long,
    val watchCount: Int,
    val seriesId: Long?,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val episodeTitle: String?
)

/** A scheduled recording of a live channel. Its id lives in the column `ordinal`. */
@Entity(tableName = "recording_schedules")
data class RecordingScheduleEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "ordinal") val id: Long = 0L,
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

/** A saved mix of M3U sources shown as one live source. */
@Entity(tableName = "combined_m3u_profiles")
data class CombinedM3uProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String
)

/** What played, or failed to play, on this device with a given decoder and surface. */
@Entity(
    tableName = "playback_compatibility_records",
    indices = [
        Index(
            value = ["device_fingerprint", "stream_type", "video_mime_type", "resolution_bucket", "decoder_name", "surface_type"],
            unique = true
        )
    ]
)
/**
 * Rows are unique by device, stream type, video MIME type, resolution bucket, decoder and surface
 * taken together, so each such combination keeps one tally. That tally holds failure and success
 * counts and the time of the latest failure and success. Column names are set explicitly in snake
 * case, so renaming a property leaves the schema as it is.
 */
data class PlaybackCompatibilityRecordEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0L,
    @ColumnInfo(name = "device_fingerprint") val deviceFingerprint: String,
    @ColumnInfo(name = "device_model") val deviceModel: String,
    @ColumnInfo(name = "android_sdk") val androidSdk: Int,
    @ColumnInfo(name = "stream_type") val streamType: String,
    @ColumnInfo(name = "video_mime_type") val videoMimeType: String,
    @ColumnInfo(name = "resolution_bucket") val resolutionBucket: String,
    @ColumnInfo(name = "decoder_name") val decoderName: String,
    @ColumnInfo(name = "surface_type") val surfaceType: String,
    @ColumnInfo(name = "failure_type") val failureType: String,
    @ColumnInfo(name = "last_failed_at") val lastFailedAt: Long,
    @ColumnInfo(name = "last_succeeded_at") val lastSucceededAt: Long,
    @ColumnInfo(name = "failure_count") val failureCount: Int,
    @ColumnInfo(name = "success_count") val successCount: Int
)
