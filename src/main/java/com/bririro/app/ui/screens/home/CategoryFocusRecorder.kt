/*
 * Each time it is invoked, it stores this category's id through writeLastFocusedCategoryId so a
 * later focus restore can find it.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import com.bririro.domain.model.Category

internal class CategoryFocusRecorder(
    private val category: Category,
    private val lastFocusedCategoryId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        writeLastFocusedCategoryId(lastFocusedCategoryId, category.id)
    }
}
