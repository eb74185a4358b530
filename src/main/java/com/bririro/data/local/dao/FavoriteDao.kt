/*
 * Keeps favourites and user groups per provider and content type. A group member is a favorites
 * row carrying that group's id, so one item can be in the plain list and in several groups at
 * once, with a separate position in each. New rows take their position from nextPosition, and
 * setPositions rewrites a whole list's order.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.FavoriteGroupEntity
import kotlinx.coroutines.flow.Flow

/** Favourites (groupId null) and the members and rows of the user's own groups. */
@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites WHERE providerId IN (:providerIds) AND contentType = :contentType AND groupId IS NULL ORDER BY position ASC")
    fun getFavorites(providerIds: List<Long>, contentType: String): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites WHERE groupId = :groupId ORDER BY position ASC")
    fun getGroupMembers(groupId: Long): Flow<List<FavoriteEntity>>

    /**
     * Returns the new row id, or -1 when a conflict makes SQLite skip the row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(favorite: FavoriteEntity): Long

    /**
     * IS treats NULL as equal to NULL, so a null groupId selects the plain favourites. An empty
     * list gives 0, and positions 0, 1 and 4 give 5.
     */
    @Query("SELECT COALESCE(MAX(position) + 1, 0) FROM favorites WHERE providerId = :providerId AND contentType = :contentType AND groupId IS :groupId")
    suspend fun nextPosition(providerId: Long, contentType: String, groupId: Long?): Int

    /**
     * Removes the item from one list only: pass null for the plain favourites, or a group id for
     * that group.
     */
    @Query("DELETE FROM favorites WHERE providerId = :providerId AND contentId = :contentId AND contentType = :contentType AND groupId IS :groupId")
    suspend fun delete(providerId: Long, contentId: Long, contentType: String, groupId: Long?)

    @Query("UPDATE favorites SET position = :position WHERE id = :id")
    suspend fun updatePosition(id: Long, position: Int)

    @Query("SELECT * FROM favorite_groups WHERE providerId IN (:providerIds) AND contentType = :contentType ORDER BY position ASC, name ASC")
    fun getGroups(providerIds: List<Long>, contentType: String): Flow<List<FavoriteGroupEntity>>

    // Live TV: group rows, members and positions
    @Insert
    suspend fun insertGroup(group: FavoriteGroupEntity): Long

    @Query("UPDATE favorite_groups SET name = :name WHERE id = :id")
    suspend fun renameGroup(id: Long, name: String)

    @Query("UPDATE favorite_groups SET isUserProtected = :isProtected WHERE id = :id")
    suspend fun setGroupProtected(id: Long, isProtected: Boolean)

    /**
     * Removes only the group row; its members stay in favorites until deleteGroupMembers is called
     * with the same id.
     */
    @Query("DELETE FROM favorite_groups WHERE id = :id")
    suspend fun deleteGroup(id: Long)

    @Query("DELETE FROM favorites WHERE groupId = :groupId")
    suspend fun deleteGroupMembers(groupId: Long)

    @Query("SELECT groupId FROM favorites WHERE providerId = :providerId AND contentId = :contentId AND contentType = :contentType AND groupId IS NOT NULL")
    suspend fun getGroupIdsFor(providerId: Long, contentId: Long, contentType: String): List<Long>

    @Query("UPDATE favorites SET position = :position WHERE providerId = :providerId AND contentId = :contentId AND contentType = :contentType AND groupId IS :groupId")
    suspend fun setPosition(providerId: Long, contentId: Long, contentType: String, groupId: Long?, position: Int)

    /** Stores [contentIds] in this order as one list's positions, in one transaction. */
    @Transaction
    suspend fun setPositions(providerIds: List<Long>, contentIds: List<Long>, contentType: String, groupId: Long?) {
        // providerIds[i] pairs with contentIds[i], so providerIds must be at least as long: ids
        // [7, 3] with providers [1, 1] put 7 at position 0 and 3 at position 1.
        contentIds.forEachIndexed { index, id -> setPosition(providerIds[index], id, contentType, groupId, index) }
    }
}
