package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.update

internal class CategoryFilterUpdater(
    private val viewModel: HomeViewModel
) {
    operator fun invoke(names: List<String>) {
        viewModel._uiState.update { state ->
            // Keep the current filter if it still exists (case-insensitive), else match the search query exactly.
            val retainedFilter = state.activeCategoryFilter
                ?.takeIf { current -> names.any { it.equals(current, ignoreCase = true) } }
                ?: names.firstOrNull { it == state.categorySearchQuery }
            // A retained filter keeps its original casing even if names spells it differently;
            // null when neither rule matches.
            state.copy(
                savedCategoryFilters = names,
                activeCategoryFilter = retainedFilter
            )
        }
    }
}
