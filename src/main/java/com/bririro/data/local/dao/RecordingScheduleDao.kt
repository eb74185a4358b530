package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.bririro.data.local.entity.RecordingScheduleEntity
import com.bririro.domain.model.RecordingStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@Dao
interface RecordingScheduleDao {

    /**
     * Without a conflict strategy, Room aborts the insert on a key clash, and the call throws.
     */
    @Insert
    suspend fun insert(schedule: RecordingScheduleEntity): Long

    @Update
    suspend fun update(schedule: RecordingScheduleEntity)

    @Query("SELECT * FROM recording_schedules WHERE ordinal = :id")
    suspend fun getById(id: Long): RecordingScheduleEntity?

    /** The channels with a recording in [status] (a RecordingStatus name). */
    @Query("SELECT DISTINCT contentId FROM recording_schedules WHERE status = :status")
    fun observeContentIdsByStatus(status: String): Flow<List<Long>>

    /** The recordings in [status] (a RecordingStatus name), newest first. */
    @Query("SELECT * FROM recording_schedules WHERE status = :status ORDER BY startTimeMs DESC")
    fun observeByStatus(status: String): Flow<List<RecordingScheduleEntity>>

    @Query("SELECT * FROM recording_schedules ORDER BY startTimeMs")
    fun observeAll(): Flow<List<RecordingScheduleEntity>>

    /** Schedules in one of [statuses] whose span overlaps [startMs, endMs). */
    @Query("SELECT * FROM recording_schedules WHERE status IN (:statuses) AND startTimeMs < :endMs AND endTimeMs > :startMs")
    suspend fun getOverlapping(startMs: Long, endMs: Long, statuses: List<String>): List<RecordingScheduleEntity>

    @Query("DELETE FROM recording_schedules WHERE ordinal = :id")
    suspend fun delete(id: Long)
}

/** The ids of the channels with a recording in [status], shared in [scope] while observed. */
fun RecordingScheduleDao.channelIdsIn(status: RecordingStatus, scope: CoroutineScope): StateFlow<Set<Long>> =
    observeContentIdsByStatus(status.name).map { it.toSet() }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptySet())
