/*
 * Handles a category click: a locked category with a matched Category object opens the
 * protected-category path, and every other case selects the category by name.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.Category

internal class MoviesVodContentCategoryClick(
    private val lockedCategory: Boolean,
    private val matchedCategory: Category?,
    private val openProtectedCategory: (Category) -> Unit,
    private val onSelectCategory: (String) -> Unit,
    private val categoryName: String
) : () -> Unit {
    override fun invoke() {
        // A locked category with no matched Category falls through to selection, e.g.
        // lockedCategory true and matchedCategory null selects categoryName directly.
        if (lockedCategory && matchedCategory != null) {
            openProtectedCategory(matchedCategory)
        } else {
            onSelectCategory(categoryName)
        }
    }
}
