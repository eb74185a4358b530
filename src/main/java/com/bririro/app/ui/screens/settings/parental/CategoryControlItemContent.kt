/*
 * Renders one lazy-list row for the category at the given index as a protection card or a
 * visibility card, depending on the shared mode. Each toggle callback is remembered per view model
 * and item, so the same lambda is reused across recompositions until either changes.
 */
package com.bririro.app.ui.screens.settings.parental

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.CategoryControlItemContent(
    items: List<CategoryControlItem>,
    index: Int,
    viewModel: ParentalControlGroupViewModel,
    currentMode: MutableState<CategoryControlsMode>
) {
    val item = items[index]
    // Reading currentMode.value here makes the row recompose whenever the mode is switched.
    when (currentMode.value) {
        CategoryControlsMode.PROTECTION -> CategoryProtectionCard(
            item = item,
            onToggleProtected = remember(viewModel, item) {
                { viewModel.toggleCategoryLock(item) }
            }
        )
        CategoryControlsMode.VISIBILITY -> CategoryVisibilityCard(
            item = item,
            onToggleVisibility = remember(viewModel, item) {
                { viewModel.toggleCategoryVisibility(item) }
            }
        )
    }
}
