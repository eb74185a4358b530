/*
 * Room DAO for program_reminders. A reminder is addressed either by its id or by the tuple of
 * providerId, channelId, programTitle and programStartTime, which getByProgram and deleteByProgram
 * share. Start and end times are epoch milliseconds, which is why observeUpcoming multiplies
 * SQLite's seconds by 1000. Reads either stream upcoming reminders or fetch those still waiting to
 * fire, and writes insert with replace, update by key, or delete by id, program or age.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.bririro.data.local.entity.ProgramReminderEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ProgramReminderDao {

    // ── Queries ───────────────────────────────────────────────────────────────

    @Query("SELECT * FROM program_reminders WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ProgramReminderEntity?

    @Query("SELECT id FROM program_reminders WHERE providerId = :providerId")
    suspend fun getIdsByProvider(providerId: Long): List<Long>

    /** Returns reminders that have not yet started or are still airing, ordered soonest first. */
    @Query("SELECT * FROM program_reminders WHERE programStartTime > (strftime('%s','now') * 1000) OR programEndTime > (strftime('%s','now') * 1000) ORDER BY programStartTime ASC")
    fun observeUpcoming(): Flow<List<ProgramReminderEntity>>

    /**
     * The default now is taken from the device clock when the call is made. A row qualifies only
     * if its program has not started, reminderMinutesBefore is zero or more, and reminderFired is
     * still 0.
     */
    @Query("SELECT * FROM program_reminders WHERE programStartTime > :now AND reminderMinutesBefore >= 0 AND reminderFired = 0")
    suspend fun getPendingActive(now: Long = System.currentTimeMillis()): List<ProgramReminderEntity>

    /** Finds an existing reminder for the same program (ignoring reminder timing). */
    @Query("""
        SELECT * FROM program_reminders
        WHERE providerId = :providerId
          AND channelId = :channelId
          AND programTitle = :programTitle
          AND programStartTime = :programStartTime
        LIMIT 1
    """)
    suspend fun getByProgram(
        providerId: Long,
        channelId: String,
        programTitle: String,
        programStartTime: Long
    ): ProgramReminderEntity?

    // ── Mutations ─────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(reminder: ProgramReminderEntity): Long

    /**
     * Matches the row by primary key. If no row has that id, nothing changes.
     */
    @Update
    suspend fun update(reminder: ProgramReminderEntity)

    /**
     * Does nothing if no reminder has this id.
     */
    @Query("DELETE FROM program_reminders WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Uses the same exact-match tuple as getByProgram but removes every matching row, not only the
     * first.
     */
    @Query("""
        DELETE FROM program_reminders
        WHERE providerId = :providerId
          AND channelId = :channelId
          AND programTitle = :programTitle
          AND programStartTime = :programStartTime
    """)
    suspend fun deleteByProgram(
        providerId: Long,
        channelId: String,
        programTitle: String,
        programStartTime: Long
    )

    /** Deletes reminders whose program ended before [beforeTime]. */
    @Query("DELETE FROM program_reminders WHERE programEndTime < :beforeTime")
    suspend fun deleteExpired(beforeTime: Long): Int
}
