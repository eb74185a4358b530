/*
 * Chooses where focus should return on the home screen and records that choice as the pending
 * restore target. Two versions apply the same priority. One reads and writes Compose state holders
 * directly. The other works through getter and setter lambdas and does nothing while any dialog,
 * options menu, split planner or reorder mode is active. Whenever a target is chosen, the focus
 * restore nonce is incremented, so each resolution gives a new value even when the target repeats.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel

internal fun ColumnScope.updateFocusRestoreTarget(
    visibleCategories: List<Category>,
    preferredRestoreTarget: MutableState<String?>,
    lastFocusedChannelId: MutableState<Long?>,
    uiState: State<HomeUiState>,
    lastFocusedCategoryId: MutableState<Long?>,
    pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    focusRestoreNonce: MutableState<Int>
) {
    // Any name that valueOf rejects makes it throw, and runCatching turns that into the CHANNEL
    // default.
    val target = runCatching { FocusRestoreTarget.valueOf(readPreferredRestoreTarget(preferredRestoreTarget)) }
        .getOrDefault(FocusRestoreTarget.CHANNEL)
    val lastChannelId = readLastFocusedChannelId(lastFocusedChannelId)
    // A remembered id counts only if that item is still in the current list. Example: if channel
    // 12 was filtered out, channelFound is false.
    val channelFound = lastChannelId != null && readUiState(uiState).filteredChannels.any { it.id == lastChannelId }
    val lastCategoryId = readLastFocusedCategoryId(lastFocusedCategoryId)
    val categoryFound = lastCategoryId != null && visibleCategories.any { it.id == lastCategoryId }
    // The category list wins only when it was the preferred target; otherwise channels come first.
    writePendingRestoreTarget(
        pendingRestoreTarget,
        when {
            target == FocusRestoreTarget.CATEGORY && categoryFound -> FocusRestoreTarget.CATEGORY
            channelFound -> FocusRestoreTarget.CHANNEL
            categoryFound -> FocusRestoreTarget.CATEGORY
            readUiState(uiState).filteredChannels.isNotEmpty() -> FocusRestoreTarget.CHANNEL
            visibleCategories.isNotEmpty() -> FocusRestoreTarget.CATEGORY
            else -> null
        }
    )
    // The value just written is read back here. The nonce changes only when a target was chosen.
    if (readPendingRestoreTarget(pendingRestoreTarget) != null) {
        writeFocusRestoreNonce(focusRestoreNonce, readFocusRestoreNonce(focusRestoreNonce) + 1)
    }
}

internal suspend fun updateFocusRestoreTarget(
    isReorderMode: Boolean,
    visibleCategories: List<Category>,
    uiState: () -> HomeUiState,
    showPinDialog: () -> Boolean,
    showAddQuickFilterDialog: () -> Boolean,
    showSplitManagerDialog: () -> Boolean,
    pendingSplitPlannerChannel: () -> Channel?,
    lastFocusedChannelId: () -> Long?,
    lastFocusedCategoryId: () -> Long?,
    preferredRestoreTarget: () -> String,
    setPendingRestoreTarget: (FocusRestoreTarget?) -> Unit,
    setFocusRestoreNonce: (Int) -> Unit,
    focusRestoreNonce: () -> Int
) {
    // While any overlay or reorder mode is open, the pending target and the nonce are left
    // untouched.
    if (uiState().showDialog || showPinDialog()
        || showAddQuickFilterDialog()
        || uiState().showDeleteGroupDialog
        || uiState().showRenameGroupDialog
        || showSplitManagerDialog()
        || pendingSplitPlannerChannel() != null
        || uiState().selectedCategoryForOptions != null
        || isReorderMode) {
        return
    }

    val canRestoreChannel = lastFocusedChannelId() != null && uiState().filteredChannels.any { it.id == lastFocusedChannelId() }
    val canRestoreCategory = lastFocusedCategoryId() != null && visibleCategories.any { it.id == lastFocusedCategoryId() }
    val preferredTarget = runCatching {
        FocusRestoreTarget.valueOf(preferredRestoreTarget())
    }.getOrDefault(FocusRestoreTarget.CHANNEL)

    // Example: the preferred target is CATEGORY, last category 5 is no longer visible, and last
    // channel 12 is still listed. The first branch fails and CHANNEL wins. If neither remembered
    // item is found and there are no channels, CATEGORY is chosen when any category is visible.
    // Otherwise the result is null.
    val resolvedTarget = when {
        preferredTarget == FocusRestoreTarget.CATEGORY && canRestoreCategory -> FocusRestoreTarget.CATEGORY
        canRestoreChannel -> FocusRestoreTarget.CHANNEL
        canRestoreCategory -> FocusRestoreTarget.CATEGORY
        uiState().filteredChannels.isNotEmpty() -> FocusRestoreTarget.CHANNEL
        visibleCategories.isNotEmpty() -> FocusRestoreTarget.CATEGORY
        else -> null
    }

    // A null target is still written, which clears any earlier pending target. The nonce then
    // stays unchanged.
    setPendingRestoreTarget(resolvedTarget)
    if (resolvedTarget != null) {
        setFocusRestoreNonce(focusRestoreNonce() + 1)
    }
}
