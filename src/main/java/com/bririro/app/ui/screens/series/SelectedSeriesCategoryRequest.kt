/*
 * Groups the inputs for loading one provider's series category into a single data-class value,
 * whose equality compares all eleven fields.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Category
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.LibraryFilterType
import com.bririro.domain.model.LibrarySortBy
import com.bririro.domain.model.PlaybackHistory

internal data class SelectedSeriesCategoryRequest(
    val providerId: Long,
    val selectedCategory: String?,
    val loadLimit: Int,
    val query: String,
    val filterType: LibraryFilterType,
    val sortBy: LibrarySortBy,
    val allFavorites: List<Favorite>,
    val history: List<PlaybackHistory>,
    val customCategories: List<Category>,
    val providerCategories: List<Category>,
    val hiddenCategoryIds: Set<Long>
)
