/*
 * Stores the user's favourites through FavoriteDao and turns its rows into domain Favorite and
 * Category objects. Reads are Flows that map every list the DAO emits, so callers see changes as
 * they happen; writes are suspend calls. Content types reach the DAO as their enum name.
 */
package com.bririro.data.repository

import com.bririro.data.local.dao.FavoriteDao
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.mapper.toCategory
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.repository.FavoriteRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class FavoriteRepositoryImpl(private val favoriteDao: FavoriteDao) : FavoriteRepository {
    override fun getFavorites(providerIds: List<Long>, contentType: ContentType): Flow<List<Favorite>> =
        favoriteDao.getFavorites(providerIds, contentType.name).map { rows -> rows.map { it.toDomain() } }

    /** The members of the user's group [groupId], in their order. */
    fun getGroupMembers(groupId: Long): Flow<List<Favorite>> = favoriteDao.getGroupMembers(groupId).map { rows -> rows.map { it.toDomain() } }

    /**
     * The new row's position comes from favoriteDao.nextPosition for the same source, type and
     * group, read just before the insert; addedAt is the wall-clock time in milliseconds.
     */
    override suspend fun addFavorite(providerId: Long, contentId: Long, contentType: ContentType, groupId: Long?) {
        favoriteDao.insert(
            FavoriteEntity(
                providerId = providerId,
                contentId = contentId,
                contentType = contentType,
                position = favoriteDao.nextPosition(providerId, contentType.name, groupId),
                groupId = groupId,
                addedAt = System.currentTimeMillis()
            )
        )
    }

    override suspend fun removeFavorite(providerId: Long, contentId: Long, contentType: ContentType, groupId: Long?) {
        favoriteDao.delete(providerId, contentId, contentType.name, groupId)
    }

    override fun getGroups(providerIds: List<Long>, contentType: ContentType): Flow<List<Category>> =
        favoriteDao.getGroups(providerIds, contentType.name).map { rows -> rows.map { it.toCategory() } }

    override suspend fun moveFavorite(providerId: Long, contentType: ContentType, shownIds: List<Long>, contentId: Long, offset: Int) {
        // Finds the neighbour in the order the user sees: shownIds is that order and offset the
        // step. For example, shownIds [10, 20, 30] with contentId 20 and offset 1 picks 30. Offset
        // 1 on 30 runs past the end, so nothing changes.
        val other = shownIds.getOrNull(shownIds.indexOf(contentId) + offset) ?: return
        val favorites = favoriteDao.getFavorites(listOf(providerId), contentType.name).first()
        val a = favorites.find { it.contentId == contentId } ?: return
        val b = favorites.find { it.contentId == other } ?: return
        // Both positions were read before either update, so each row takes the other's old
        // position whatever the order of these two writes.
        favoriteDao.updatePosition(a.id, b.position)
        favoriteDao.updatePosition(b.id, a.position)
    }
}
