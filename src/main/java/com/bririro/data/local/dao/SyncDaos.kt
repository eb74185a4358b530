/*
 * Tracks sync state per provider. Each table keeps one row per provider because providerId is the
 * key, and upsert replaces that row whole.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bririro.data.local.entity.SyncMetadataEntity
import com.bririro.data.local.entity.XtreamLiveOnboardingEntity

@Dao
interface XtreamLiveOnboardingDao {
    /**
     * Only a row whose completedAt is still null counts, so after markCompleted this returns null.
     */
    @Query("SELECT * FROM xtream_live_onboarding WHERE providerId = :providerId AND completedAt IS NULL LIMIT 1")
    suspend fun getIncompleteByProvider(providerId: Long): XtreamLiveOnboardingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: XtreamLiveOnboardingEntity)

    @Query("UPDATE xtream_live_onboarding SET completedAt = :completedAt WHERE providerId = :providerId")
    suspend fun markCompleted(providerId: Long, completedAt: Long)
}

@Dao
interface SyncMetadataDao {
    /**
     * Returns null until the provider's first upsert.
     */
    @Query("SELECT * FROM sync_metadata WHERE providerId = :providerId")
    suspend fun get(providerId: Long): SyncMetadataEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(metadata: SyncMetadataEntity)
}
