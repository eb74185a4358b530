/*
 * Passes its arguments straight to FavoriteRepository.getGroups and returns that flow unchanged,
 * so every group and its order come from the repository.
 */
package com.bririro.domain.usecase

import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.repository.FavoriteRepository
import kotlinx.coroutines.flow.Flow

/** The user's own groups of the given sources, as categories of the given content type. */
class GetCustomCategories(private val favoriteRepository: FavoriteRepository) {
    operator fun invoke(providerIds: List<Long>, contentType: ContentType): Flow<List<Category>> =
        favoriteRepository.getGroups(providerIds, contentType)
}
