/*
 * Holds EPG programme rows keyed by source_id and channel_id, with start and end times stored as
 * UTC longs. Window queries return the programmes that overlap a time range. Counts report how
 * many remain for a channel or in total for a source. Deletes clear a source or prune finished
 * rows across all sources, and a bulk update moves a source's rows to another id.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bririro.data.local.entity.EpgProgrammeEntity

@Dao
interface EpgProgrammeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(programmes: List<EpgProgrammeEntity>)

    /**
     * This is an inclusive overlap test. A programme running 10:00–11:00 matches a 10:30–12:00
     * window because it ends after the start and starts before the end.
     */
    @Query("""
        SELECT * FROM epg_programmes 
        WHERE source_id = :sourceId 
        AND channel_id = :channelId 
        AND end_time_utc >= :startTime 
        AND start_time_utc <= :endTime
        ORDER BY start_time_utc ASC
    """)
    suspend fun getForChannel(sourceId: Long, channelId: String, startTime: Long, endTime: Long): List<EpgProgrammeEntity>

    /**
     * Rows are sorted by channel, then by start time, so each channel's programmes come out
     * together in time order.
     */
    @Query("""
        SELECT * FROM epg_programmes
        WHERE source_id = :sourceId
        AND channel_id IN (:channelIds)
        AND end_time_utc >= :startTime
        AND start_time_utc <= :endTime
        ORDER BY channel_id ASC, start_time_utc ASC
    """)
    suspend fun getForChannels(sourceId: Long, channelIds: List<String>, startTime: Long, endTime: Long): List<EpgProgrammeEntity>

    /**
     * This counts programmes not yet finished at now, so it includes the one currently airing.
     */
    @Query("SELECT COUNT(*) FROM epg_programmes WHERE source_id = :sourceId AND channel_id = :channelId AND end_time_utc >= :now")
    suspend fun countUpcomingForChannel(sourceId: Long, channelId: String, now: Long): Int

    @Query("DELETE FROM epg_programmes WHERE source_id = :sourceId")
    suspend fun deleteBySource(sourceId: Long)

    @Query("SELECT COUNT(*) FROM epg_programmes WHERE source_id = :sourceId")
    suspend fun countBySource(sourceId: Long): Int

    /**
     * The return value is the number of rows deleted.
     */
    @Query("DELETE FROM epg_programmes WHERE end_time_utc < :beforeTime")
    suspend fun deleteOld(beforeTime: Long): Int

    @Query("UPDATE epg_programmes SET source_id = :newSourceId WHERE source_id = :oldSourceId")
    suspend fun moveToSource(oldSourceId: Long, newSourceId: Long)
}
