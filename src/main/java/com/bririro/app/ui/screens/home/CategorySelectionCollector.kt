/*
 * Handles each category-list emission for the home screen. It copies categories, pinned ids,
 * hidden ids and the last visited category into the UI state and ends loading. It then settles the
 * selection through selectCategory in a fixed order: a pending requested id first, then the
 * existing selection if it is still listed, then the stored default, then the favorites entry,
 * then the first category.
 */
package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal fun HomeViewModel.categorySelectionCollector() = object : FlowCollector<CategorySelectionContext> {
    override suspend fun emit(value: CategorySelectionContext) {
        val categories = value.categories
        val storedDefaultCategoryId = value.defaultCategoryId
        val lastSelectedCategoryId = value.lastVisitedCategoryId
        val pinnedIds = value.pinnedCategoryIds
        val hiddenIds = value.hiddenLiveCategories
        val pendingDefaultCategoryId = _preferredInitialCategoryId.value
        // The recent entry is never kept as last selected, even when its id was the one last
        // visited.
        val lastSelectedCategory = lastSelectedCategoryId?.let { categoryId ->
            categories.firstOrNull { it.id == categoryId && it.id != HomeViewModel.RECENT_ID }
        }

        _uiState.update {
            it.copy(
                categories = categories,
                lastSelectedCategory = lastSelectedCategory,
                isLoading = false,
                pinnedCategoryIds = pinnedIds,
                hiddenCategoryIds = hiddenIds
            )
        }

        // This is read after the update, which leaves selectedCategory untouched, so it holds the
        // selection from before this emission.
        val selectedCategory = _uiState.value.selectedCategory
        val pendingCategory = pendingDefaultCategoryId?.let { requestedCategoryId ->
            categories.firstOrNull { it.id == requestedCategoryId }
        }
        // A pending request wins over every fallback. It is cleared once listed, so an id not yet
        // listed stays pending for later emissions.
        if (pendingCategory != null) _preferredInitialCategoryId.value = null
        // When the pending category is already the selection, nothing is reselected and control
        // falls through to the refresh branch below.
        if (pendingCategory != null && (selectedCategory == null || selectedCategory.id != pendingCategory.id)) {
            selectCategory(pendingCategory)
            return
        }
        // Example: no selection, list [id 5, favorites], stored default 9 not listed, so favorites
        // is chosen. An empty list selects nothing.
        if (selectedCategory == null && categories.isNotEmpty()) {
            val persistedDefaultCategory = storedDefaultCategoryId?.let { defaultCategoryId ->
                categories.firstOrNull { it.id == defaultCategoryId }
            }
            val fallbackDefaultCategory = categories.firstOrNull { it.id == HomeViewModel.FAVORITES_ID }
            when {
                persistedDefaultCategory != null -> selectCategory(persistedDefaultCategory)
                fallbackDefaultCategory != null -> selectCategory(fallbackDefaultCategory)
                else -> selectCategory(categories.first())
            }
        } else if (selectedCategory != null) {
            val refreshedCategory = categories.firstOrNull { it.id == selectedCategory.id }
            if (refreshedCategory != null) {
                // For the same id but an unequal object, the fresh instance is swapped in directly
                // without going through selectCategory.
                if (refreshedCategory != selectedCategory) {
                    _uiState.update { it.copy(selectedCategory = refreshedCategory) }
                }
            } else {
                val persistedDefaultCategory = storedDefaultCategoryId?.let { defaultCategoryId ->
                    categories.firstOrNull { it.id == defaultCategoryId }
                }
                val fallbackDefaultCategory = categories.firstOrNull { it.id == HomeViewModel.FAVORITES_ID }
                when {
                    persistedDefaultCategory != null -> selectCategory(persistedDefaultCategory)
                    fallbackDefaultCategory != null -> selectCategory(fallbackDefaultCategory)
                    // If the list is empty here, no branch matches and the old selection stays in
                    // state.
                    categories.isNotEmpty() -> {
                        selectCategory(categories.first())
                    }
                }
            }
        }
    }
}
