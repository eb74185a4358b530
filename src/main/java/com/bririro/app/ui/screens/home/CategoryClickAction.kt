/*
 * Handles a click on a category row: it does nothing in reorder mode. For a locked category it
 * records the category as pending unlock and asks for the PIN dialog. Otherwise it selects the
 * category on the view model.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import com.bririro.domain.model.Category

internal class CategoryClickAction(
    private val isReorderMode: Boolean,
    private val isLocked: Boolean,
    private val category: Category,
    private val viewModel: HomeViewModel,
    private val pendingUnlockCategory: MutableState<Category?>,
    private val showPinDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isReorderMode) return
        if (isLocked) {
            writePendingUnlockCategory(pendingUnlockCategory, category)
            writeShowPinDialog(showPinDialog, true)
        } else {
            viewModel.selectCategory(category)
        }
    }
}
