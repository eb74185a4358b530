/*
 * Moves the selection off a locked category onto the first unlocked one. It does nothing in
 * reorder mode or when no category is selected.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Category

internal suspend fun selectFirstUnlockedCategory(
    isReorderMode: Boolean,
    isCategoryLocked: (Category) -> Boolean,
    viewModel: HomeViewModel,
    uiState: () -> HomeUiState
) {
    if (isReorderMode) {
        return
    }

    val selectedCategory = uiState().selectedCategory ?: return
    if (!isCategoryLocked(selectedCategory)) {
        return
    }

    val fallbackCategory = uiState().categories.firstOrNull { !isCategoryLocked(it) }
    // If every category is locked, the fallback is null and the locked selection stays.
    if (fallbackCategory != null && fallbackCategory.id != selectedCategory.id) {
        viewModel.selectCategory(fallbackCategory)
    }
}
