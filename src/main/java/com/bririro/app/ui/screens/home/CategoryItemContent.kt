/*
 * Composes a single category row: it resolves the category at the given index, derives its locked,
 * selected and pinned flags, and passes CategoryItem a focus requester plus five callback objects.
 * Requesters are cached per category id in a shared map, so the same one survives recomposition.
 * Each callback is wrapped in remember keyed on its inputs and is rebuilt only when a key changes.
 * The MutableState holders are handed to the callbacks without their values being read here.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.bririro.domain.model.Category
import kotlinx.coroutines.CoroutineScope

// Renders one row of the category sidebar list.
internal class CategoryItemContent(
    private val items: List<Category>,
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
    private val isReorderMode: Boolean,
    private val scope: CoroutineScope,
    private val isCategoryLocked: (Category) -> Boolean,
    private val categoryFocusRequesters: MutableMap<Long, FocusRequester>,
    private val channelFocusRequesters: Map<Long, FocusRequester>,
    private val categorySearchFocusRequester: FocusRequester,
    private val showPinDialog: MutableState<Boolean>,
    private val pendingUnlockCategory: MutableState<Category?>,
    private val lastFocusedCategoryId: MutableState<Long?>,
    private val lastFocusedChannelId: MutableState<Long?>,
    private val preferredRestoreTarget: MutableState<String?>,
    private val pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    private val pendingCategoryContentJumpCategoryId: MutableState<Long?>,
    private val focusRestoreNonce: MutableState<Int>
) {

    /** The receiver scope of the lazy item arrives as the first parameter. */
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; List.get throws IndexOutOfBoundsException otherwise.
        val category = items[index]
        val isLocked = isCategoryLocked(category)
        // The first composition of an id inserts a new requester into the shared map, and later
        // recompositions reuse the stored one.
        val categoryFocusRequester = categoryFocusRequesters.getOrPut(category.id) { FocusRequester() }
        // Reading uiState.value here makes the row recompose when that state changes. A null
        // selection leaves every row unselected, while a selected id of 7 marks only the row whose
        // id is 7.
        val isSelected = uiState.value.selectedCategory?.id == category.id
        val isPinned = uiState.value.pinnedCategoryIds.contains(category.id)
        // The keys are the holder objects, not their values, so changing the value of
        // showPinDialog does not rebuild the action.
        val onClick = remember(isReorderMode, isLocked, category, showPinDialog, viewModel) {
            CategoryClickAction(isReorderMode, isLocked, category, viewModel, pendingUnlockCategory, showPinDialog)
        }
        val onLongClick = remember(isReorderMode, isLocked, preferredRestoreTarget, viewModel, category) {
            CategoryOptionsAction(isReorderMode, isLocked, viewModel, category, preferredRestoreTarget)
        }
        // Rebuilt only when the lazy item scope instance changes.
        val onSearchFocus = remember(itemScope) {
            CategorySearchFocusRequest(itemScope, categorySearchFocusRequester)
        }
        val onJumpToChannels = remember(
            isLocked,
            pendingCategoryContentJumpCategoryId,
            uiState,
            category,
            viewModel,
            lastFocusedChannelId,
            preferredRestoreTarget,
            focusRestoreNonce,
            channelFocusRequesters,
            scope
        ) {
            CategoryJumpAction(
                isLocked,
                category,
                viewModel,
                pendingCategoryContentJumpCategoryId,
                uiState,
                scope,
                lastFocusedChannelId,
                preferredRestoreTarget,
                pendingRestoreTarget,
                focusRestoreNonce,
                channelFocusRequesters
            )
        }
        val onFocused = remember(lastFocusedCategoryId, category) {
            CategoryFocusRecorder(category, lastFocusedCategoryId)
        }
        // The flags are plain values computed above, and the focus requester and callbacks are the
        // remembered objects.
        CategoryItem(
            category = category,
            isSelected = isSelected,
            isLocked = isLocked,
            isPinned = isPinned,
            focusRequester = categoryFocusRequester,
            onClick = onClick,
            onLongClick = onLongClick,
            onSearchFocus = onSearchFocus,
            onJumpToChannels = onJumpToChannels,
            onFocused = onFocused
        )
    }
}
