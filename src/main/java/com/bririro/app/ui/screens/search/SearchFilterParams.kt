package com.bririro.app.ui.screens.search

import com.bririro.domain.model.Provider

/**
 * Filter inputs for search results.
 */
internal data class SearchFilterParams(
    val provider: Provider?,
    val query: String,
    val tab: SearchTab,
    val level: Int,
    val unlockedCategoryIds: Set<Long>,
)
