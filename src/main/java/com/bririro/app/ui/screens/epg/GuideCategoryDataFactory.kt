/*
 * Bundles the guide's category lists, custom category ids and sort mode into a GuideCategoryData,
 * passing each argument through unchanged. isStartupSelection is not passed here and can be set
 * afterwards with withStartupSelection.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode

internal fun buildGuideCategoryData(
    categories: List<Category>,
    customCategories: List<Category>,
    customCategoryIds: Set<Long>,
    categorySortMode: CategorySortMode
): GuideCategoryData {
    return GuideCategoryData(
        categories = categories,
        customCategories = customCategories,
        customCategoryIds = customCategoryIds,
        categorySortMode = categorySortMode
    )
}
