/*
 * Reads and writes live channels. The lists and search leave out channels with isHidden set and
 * order by number, then name, while the counts include hidden channels. getHidden and setHidden
 * are the only way to see hidden channels and bring them back. The Flow queries re-emit whenever
 * the channels table changes.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bririro.data.local.entity.ChannelEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(channels: List<ChannelEntity>)

    /**
     * A channel whose categoryId is null never matches here, because = with NULL is never true.
     */
    @Query("SELECT * FROM channels WHERE providerId = :providerId AND categoryId = :categoryId AND isHidden = 0 ORDER BY number ASC, name ASC")
    fun getByCategory(providerId: Long, categoryId: Long): Flow<List<ChannelEntity>>

    /**
     * An empty id list yields no rows.
     */
    @Query("SELECT * FROM channels WHERE id IN (:ids)")
    fun getByIds(ids: List<Long>): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels WHERE providerId = :providerId AND isHidden = 0 ORDER BY number ASC, name ASC")
    suspend fun getByProviderSync(providerId: Long): List<ChannelEntity>

    /**
     * Counts hidden channels too, unlike the list queries; observeCountByProvider gives the same
     * number as a Flow.
     */
    @Query("SELECT COUNT(*) FROM channels WHERE providerId = :providerId")
    suspend fun countByProvider(providerId: Long): Int

    @Query("SELECT COUNT(*) FROM channels WHERE providerId = :providerId")
    fun observeCountByProvider(providerId: Long): Flow<Int>

    @Query("UPDATE channels SET errorCount = 0 WHERE id = :id")
    suspend fun resetErrorCount(id: Long)

    @Query("DELETE FROM channels WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    // Search
    /** Visible channels whose name matches the LIKE [pattern], by name. */
    @Query("SELECT * FROM channels WHERE providerId = :providerId AND isHidden = 0 AND name LIKE :pattern ORDER BY name ASC LIMIT :limit")
    fun search(providerId: Long, pattern: String, limit: Int): Flow<List<ChannelEntity>>

    // Live TV
    @Query("SELECT * FROM channels WHERE providerId IN (:providerIds) AND isHidden = 0 ORDER BY number ASC, name ASC")
    fun getByProviders(providerIds: List<Long>): Flow<List<ChannelEntity>>

    /**
     * Has no ORDER BY, so the order of hidden channels is not fixed.
     */
    @Query("SELECT * FROM channels WHERE providerId IN (:providerIds) AND isHidden = 1")
    fun getHidden(providerIds: List<Long>): Flow<List<ChannelEntity>>

    @Query("UPDATE channels SET isHidden = :hidden WHERE id = :id")
    suspend fun setHidden(id: Long, hidden: Boolean)
}
