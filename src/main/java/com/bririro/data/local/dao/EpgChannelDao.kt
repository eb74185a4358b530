/*
 * Stores EPG channel rows grouped by source_id. It supports bulk insert, fetching by one or
 * several sources, a capped text search, a single lookup, and deleting or moving all of a source's
 * rows to another source id.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bririro.data.local.entity.EpgChannelEntity

@Dao
interface EpgChannelDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(channels: List<EpgChannelEntity>)

    @Query("SELECT * FROM epg_channels WHERE source_id = :sourceId")
    suspend fun getBySource(sourceId: Long): List<EpgChannelEntity>

    /**
     * Room binds one parameter for each element of the list.
     */
    @Query("SELECT * FROM epg_channels WHERE source_id IN (:sourceIds)")
    suspend fun getBySources(sourceIds: List<Long>): List<EpgChannelEntity>

    /**
     * The same pattern is tested against both display_name and channel_id. The caller supplies any
     * % wildcards, so "%news%" matches either column containing news, and at most limit rows come
     * back.
     */
    @Query(
        "SELECT * FROM epg_channels WHERE source_id = :sourceId AND (display_name LIKE :pattern OR channel_id LIKE :pattern) LIMIT :limit"
    )
    suspend fun searchBySource(sourceId: Long, pattern: String, limit: Int): List<EpgChannelEntity>

    @Query("SELECT * FROM epg_channels WHERE source_id = :sourceId AND channel_id = :channelId LIMIT 1")
    suspend fun getBySourceAndChannelId(sourceId: Long, channelId: String): EpgChannelEntity?

    @Query("DELETE FROM epg_channels WHERE source_id = :sourceId")
    suspend fun deleteBySource(sourceId: Long)

    /**
     * Rewrites source_id in place, so each row keeps its channel_id and other columns under the
     * new source.
     */
    @Query("UPDATE epg_channels SET source_id = :newSourceId WHERE source_id = :oldSourceId")
    suspend fun moveToSource(oldSourceId: Long, newSourceId: Long)
}
