/*
 * Carries out a pending focus restore. After a short delay it focuses the last channel or the last
 * category, depending on the pending target. If that fails, it falls back to the first available
 * channel or category. The pending target is cleared at the end whatever the outcome, so each
 * target that is set is acted on once.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.bririro.domain.model.Category
import kotlinx.coroutines.delay

internal suspend fun restoreFocusEffect(
    unlockedVisibleCategories: List<Category>,
    visibleCategories: List<Category>,
    pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    lastFocusedChannelId: MutableState<Long?>,
    channelFocusRequesters: Map<Long, FocusRequester>,
    lastFocusedCategoryId: MutableState<Long?>,
    categoryFocusRequesters: Map<Long, FocusRequester>,
    uiState: State<HomeUiState>
) {
    // With no pending target there is nothing to restore, and the pending value is left as it is.
    val target = readPendingRestoreTarget(pendingRestoreTarget) ?: return
    // Short pause so the focus targets are in place before requesting focus.
    delay(80)
    val focused = when (target) {
        FocusRestoreTarget.CHANNEL -> requestChannelFocus(channelFocusRequesters, readLastFocusedChannelId(lastFocusedChannelId))
        FocusRestoreTarget.CATEGORY -> requestCategoryFocus(categoryFocusRequesters, readLastFocusedCategoryId(lastFocusedCategoryId))
    }
    if (!focused) {
        // Fall back to the first channel, then to the first (preferably unlocked) category.
        when (target) {
            // The category fallback after ?: runs only when there are no filtered channels. If a
            // first channel exists but cannot be focused, the let yields false rather than null,
            // so the chain stops there.
            FocusRestoreTarget.CHANNEL -> readUiState(uiState).filteredChannels.firstOrNull()?.id?.let {
                requestChannelFocus(channelFocusRequesters, it)
            } ?: requestCategoryFocus(
                categoryFocusRequesters,
                unlockedVisibleCategories.firstOrNull()?.id ?: visibleCategories.firstOrNull()?.id
            )
            FocusRestoreTarget.CATEGORY -> requestCategoryFocus(
                categoryFocusRequesters,
                unlockedVisibleCategories.firstOrNull()?.id ?: visibleCategories.firstOrNull()?.id
            )
        }
    }
    writePendingRestoreTarget(pendingRestoreTarget, null)
}
