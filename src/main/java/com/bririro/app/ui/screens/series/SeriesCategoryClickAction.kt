/*
 * Click handler for a category entry that sends locked categories to openProtectedCategory and
 * everything else to onSelectCategory by name.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Category

private class SeriesCategoryClickAction(
    private val lockedCategory: Boolean,
    private val matchedCategory: Category?,
    private val openProtectedCategory: (Category) -> Unit,
    private val onSelectCategory: (String) -> Unit,
    private val categoryName: String
) : () -> Unit {
    override fun invoke() {
        // A locked category whose matchedCategory is null falls through to plain selection by
        // name.
        if (lockedCategory && matchedCategory != null) {
            openProtectedCategory(matchedCategory)
        } else {
            onSelectCategory(categoryName)
        }
    }
}
