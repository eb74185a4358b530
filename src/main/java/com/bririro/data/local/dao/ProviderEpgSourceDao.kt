/*
 * Room access to the table linking EPG sources to providers, where each row carries a priority and
 * an enabled flag. Reads return rows by ascending priority, so the lowest value comes first.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.bririro.data.local.entity.ProviderEpgSourceEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ProviderEpgSourceDao {

    /**
     * The read runs in one transaction, so everything the result type loads comes from one
     * consistent state.
     */
    @Transaction
    @Query("SELECT * FROM provider_epg_sources WHERE provider_id = :providerId ORDER BY priority ASC")
    abstract fun getForProvider(providerId: Long): Flow<List<ProviderEpgSourceWithDetails>>

    @Query("SELECT * FROM provider_epg_sources WHERE provider_id = :providerId ORDER BY priority ASC")
    abstract suspend fun getForProviderSync(providerId: Long): List<ProviderEpgSourceEntity>

    /**
     * Skips disabled assignments and keeps the priority order.
     */
    @Query("SELECT * FROM provider_epg_sources WHERE provider_id = :providerId AND enabled = 1 ORDER BY priority ASC")
    abstract suspend fun getEnabledForProviderSync(providerId: Long): List<ProviderEpgSourceEntity>

    /**
     * DISTINCT lists each provider once, even if several rows link it to the source.
     */
    @Query("SELECT DISTINCT provider_id FROM provider_epg_sources WHERE epg_source_id = :epgSourceId")
    abstract suspend fun getProviderIdsForSourceSync(epgSourceId: Long): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(assignment: ProviderEpgSourceEntity): Long

    @Update
    abstract suspend fun update(assignment: ProviderEpgSourceEntity)

    /**
     * Removes only that one pair; it does nothing if the pair does not exist.
     */
    @Query("DELETE FROM provider_epg_sources WHERE provider_id = :providerId AND epg_source_id = :epgSourceId")
    abstract suspend fun delete(providerId: Long, epgSourceId: Long)

    @Query("DELETE FROM provider_epg_sources WHERE provider_id = :providerId")
    abstract suspend fun deleteByProvider(providerId: Long)

    /**
     * Both rows commit together, so priorities are never half-swapped. The caller passes entities
     * whose priorities are already exchanged: for 0 and 1, first carries 1 and second carries 0.
     */
    @Transaction
    open suspend fun swapPriorities(
        first: ProviderEpgSourceEntity,
        second: ProviderEpgSourceEntity
    ) {
        update(first)
        update(second)
    }
}
