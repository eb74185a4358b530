/*
 * Opens the options for a category unless reorder mode is on or the category is locked. Before
 * that, it marks the category list as the preferred place to restore focus.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import com.bririro.domain.model.Category

internal class CategoryOptionsAction(
    private val isReorderMode: Boolean,
    private val isLocked: Boolean,
    private val viewModel: HomeViewModel,
    private val category: Category,
    private val preferredRestoreTarget: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (!isReorderMode && !isLocked) {
            writePreferredRestoreTarget(preferredRestoreTarget, FocusRestoreTarget.CATEGORY.name)
            viewModel.showCategoryOptions(category)
        }
    }
}
