/*
 * Manages external guide sources and each channel's guide mapping, which is read one (provider,
 * channel) pair at a time.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.bririro.data.local.entity.ChannelEpgMappingEntity
import com.bririro.data.local.entity.EpgSourceEntity

@Dao
interface EpgSourceDao {
    /**
     * A plain insert aborts if the id is taken; pass id 0 to get a generated id, which is
     * returned.
     */
    @Insert
    suspend fun insert(source: EpgSourceEntity): Long

    @Update
    suspend fun update(source: EpgSourceEntity)

    @Query("DELETE FROM epg_sources WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM epg_sources WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<EpgSourceEntity>

    /**
     * (provider_id, channel_id) is the table's key, so at most one row matches; returns null when
     * the channel has no mapping.
     */
    @Query("SELECT * FROM channel_epg_mappings WHERE provider_id = :providerId AND channel_id = :channelId LIMIT 1")
    suspend fun getMapping(providerId: Long, channelId: Long): ChannelEpgMappingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMapping(mapping: ChannelEpgMappingEntity)
}
