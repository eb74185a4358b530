/*
 * Room access to the providers table, with Flow reads that re-emit on change and one-shot suspend
 * lookups and writes. The insert, update and setActive paths each run in one transaction that
 * clears every is_active flag before writing a row marked active, so they leave at most one active
 * provider. Direct insert and update stay protected so outside callers go through these paths.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.bririro.data.local.entity.ProviderEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ProviderDao {

    /**
     * is_active DESC puts the active provider first, and the rest follow by name.
     */
    @Query("SELECT * FROM providers ORDER BY is_active DESC, name ASC")
    abstract fun getAll(): Flow<List<ProviderEntity>>

    /**
     * Emits null when no provider is active; LIMIT 1 picks a single row if several are flagged.
     */
    @Query("SELECT * FROM providers WHERE is_active = 1 LIMIT 1")
    abstract fun getActive(): Flow<ProviderEntity?>

    @Query("SELECT * FROM providers WHERE ordinal = :id")
    abstract suspend fun getById(id: Long): ProviderEntity?

    @Query("SELECT * FROM providers")
    abstract suspend fun getAllSync(): List<ProviderEntity>

    /**
     * IFNULL turns a null username or MAC into '', so a caller passing "" (the MAC default)
     * matches rows where those columns are null or empty.
     */
    @Query(
        "SELECT * FROM providers " +
            "WHERE server_url = :serverUrl " +
            "AND IFNULL(username, '') = :username " +
            "AND IFNULL(stalker_mac_address, '') = :stalkerMacAddress " +
            "LIMIT 1"
    )
    abstract suspend fun getByUrlAndUser(
        serverUrl: String,
        username: String,
        stalkerMacAddress: String = ""
    ): ProviderEntity?

    @Query("SELECT * FROM providers WHERE ordinal IN (:ids)")
    abstract suspend fun getByIds(ids: List<Long>): List<ProviderEntity>

    /**
     * With REPLACE, a conflicting row is removed and the new one written in its place; the
     * returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertDirect(provider: ProviderEntity): Long

    @Transaction
    open suspend fun insert(provider: ProviderEntity): Long {
        // Clearing first makes the written row the only active one, and the transaction hides the
        // moment when none is active.
        if (provider.isActive) {
            deactivateAll()
        }
        return insertDirect(provider)
    }

    @Update
    protected abstract suspend fun updateDirect(provider: ProviderEntity)

    @Transaction
    open suspend fun update(provider: ProviderEntity) {
        if (provider.isActive) {
            deactivateAll()
        }
        updateDirect(provider)
    }

    @Transaction
    open suspend fun setActive(id: Long) {
        // The order matters: activating first would have its flag cleared by deactivateAll; an
        // unknown id leaves no provider active.
        deactivateAll()
        activate(id)
    }

    @Query("UPDATE providers SET is_active = 0 WHERE is_active = 1")
    abstract suspend fun deactivateAll()

    @Query("UPDATE providers SET is_active = 1 WHERE ordinal = :id")
    abstract suspend fun activate(id: Long)

    @Query("DELETE FROM providers WHERE ordinal = :id")
    abstract suspend fun delete(id: Long)

    @Query("UPDATE providers SET last_sync_time = :timestamp WHERE ordinal = :id")
    abstract suspend fun updateSyncTime(id: Long, timestamp: Long)

    @Query("UPDATE providers SET epg_url = :epgUrl WHERE ordinal = :id")
    abstract suspend fun updateEpgUrl(id: Long, epgUrl: String)
}
