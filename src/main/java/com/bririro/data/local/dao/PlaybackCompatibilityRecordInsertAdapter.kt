/*
 * Writes one PlaybackCompatibilityRecordEntity into playback_compatibility_records through Room's
 * insert adapter. createQuery supplies the SQL text and bind fills its fourteen placeholders in
 * the same column order, so a column change must be made in both places. A row that hits a
 * constraint conflict is skipped silently rather than raising an error.
 */
package com.bririro.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.bririro.data.local.entity.PlaybackCompatibilityRecordEntity

internal class PlaybackCompatibilityRecordInsertAdapter : EntityInsertAdapter<PlaybackCompatibilityRecordEntity>() {
    /**
     * nullif(?, 0) binds NULL instead of an id of 0. Any nonzero id, such as 42, is inserted as
     * given. Because of OR IGNORE, if that id or another constraint already exists, the statement
     * leaves the table unchanged.
     */
    override fun createQuery(): String = "INSERT OR IGNORE INTO `playback_compatibility_records` (`id`,`device_fingerprint`,`device_model`,`android_sdk`,`stream_type`,`video_mime_type`,`resolution_bucket`,`decoder_name`,`surface_type`,`failure_type`,`last_failed_at`,`last_succeeded_at`,`failure_count`,`success_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Placeholders are 1-based and follow the column list above. Int fields are widened with
     * toLong() because SQLiteStatement binds every integer as a Long.
     */
    override fun bind(statement: SQLiteStatement, entity: PlaybackCompatibilityRecordEntity) {
        statement.bindLong(index = 1, value = entity.id)
        statement.bindText(index = 2, value = entity.deviceFingerprint)
        statement.bindText(index = 3, value = entity.deviceModel)
        statement.bindLong(index = 4, value = entity.androidSdk.toLong())
        statement.bindText(index = 5, value = entity.streamType)
        statement.bindText(index = 6, value = entity.videoMimeType)
        statement.bindText(index = 7, value = entity.resolutionBucket)
        statement.bindText(index = 8, value = entity.decoderName)
        statement.bindText(index = 9, value = entity.surfaceType)
        statement.bindText(index = 10, value = entity.failureType)
        statement.bindLong(index = 11, value = entity.lastFailedAt)
        statement.bindLong(index = 12, value = entity.lastSucceededAt)
        statement.bindLong(index = 13, value = entity.failureCount.toLong())
        statement.bindLong(index = 14, value = entity.successCount.toLong())
    }
}
