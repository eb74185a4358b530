/*
 * Builds the item lambda for a lazy list of category rows. Each index takes one name-to-series
 * entry, checks the named Category for a lock and renders a CategoryRow of SeriesCardContent
 * cards. The category lock only routes "see all"; each card checks its own series lock.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.bririro.app.ui.components.CategoryRow
import com.bririro.domain.model.Category
import com.bririro.domain.model.Series

/**
 * Reads items by index, so the list's item count must not exceed items.size.
 */
internal fun CategoryRowItemContent(items: List<Map.Entry<String, List<Series>>>, categoryByName: Map<String, Category>, isCategoryLocked: (Category) -> Boolean, openProtectedCategory: (Category) -> Unit, onSelectCategory: (String) -> Unit, isSeriesLocked: (Series) -> Boolean, fallbackSeriesId: Long?, initialFocusRequester: FocusRequester, onProtectedSeriesClick: (Long) -> Unit, onSeriesClick: (Long) -> Unit, onShowDialog: (Series) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = items[index]
    val key = entry.key
    val value = entry.value
    val category = categoryByName[key]
    val isLocked = category != null && isCategoryLocked(category)
    val onSeeAll = remember(isLocked, category, openProtectedCategory, onSelectCategory, key) {
        {
            // A name missing from categoryByName counts as unlocked and goes to onSelectCategory
            // by name.
            if (isLocked && category != null) {
                openProtectedCategory(category)
            } else {
                onSelectCategory(key)
            }
        }
    }
    val itemKey = remember { { series: Series -> series.id } }
    CategoryRow(
        title = key,
        items = value,
        onSeeAll = onSeeAll,
        key = itemKey,
    ) { series ->
        SeriesCardContent(
            series,
            isSeriesLocked,
            fallbackSeriesId,
            initialFocusRequester,
            onProtectedSeriesClick,
            onSeriesClick,
            onShowDialog,
        )
    }
}
