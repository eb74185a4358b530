/*
 * Stores each source's categories per content type; the queries filter on provider_id and type,
 * the columns of the table's index.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bririro.data.local.entity.CategoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    /**
     * REPLACE swaps the whole row for a matching id, so an incoming row's is_user_protected and
     * position overwrite the stored ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(categories: List<CategoryEntity>)

    @Query("SELECT * FROM categories WHERE provider_id = :providerId AND type = :type ORDER BY position ASC, name ASC")
    fun getByProviderAndType(providerId: Long, type: String): Flow<List<CategoryEntity>>

    @Query("UPDATE categories SET is_user_protected = :isProtected WHERE id = :id")
    suspend fun setUserProtected(id: Long, isProtected: Boolean)

    @Query("DELETE FROM categories WHERE provider_id = :providerId AND type = :type")
    suspend fun deleteByProviderAndType(providerId: Long, type: String)
}
