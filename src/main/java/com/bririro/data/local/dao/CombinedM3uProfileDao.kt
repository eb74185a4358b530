/*
 * Room access to combined M3U profile rows: an insert that replaces any clashing row and returns
 * its row id, a name-ordered list as a Flow, lookup by id, full-row update and delete by id.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.bririro.data.local.entity.CombinedM3uProfileEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CombinedM3uProfileDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(profile: CombinedM3uProfileEntity): Long

    /**
     * Room emits the list again whenever the table changes.
     */
    @Query("SELECT * FROM combined_m3u_profiles ORDER BY name")
    fun getAll(): Flow<List<CombinedM3uProfileEntity>>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM combined_m3u_profiles WHERE id = :profileId")
    suspend fun getById(profileId: Long): CombinedM3uProfileEntity?

    @Update
    suspend fun update(profile: CombinedM3uProfileEntity)

    @Query("DELETE FROM combined_m3u_profiles WHERE id = :profileId")
    suspend fun delete(profileId: Long)
}
