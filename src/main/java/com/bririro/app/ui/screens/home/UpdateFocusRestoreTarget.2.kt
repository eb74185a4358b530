package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel

private suspend fun updateFocusRestoreTarget(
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
    // No restore target is set while any dialog, the category options or reorder mode is active.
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
    // A name that matches no enum constant falls back to CHANNEL instead of throwing.
    val preferredTarget = runCatching {
        FocusRestoreTarget.valueOf(preferredRestoreTarget())
    }.getOrDefault(FocusRestoreTarget.CHANNEL)

    // Order: preferred category, last channel, last category, then any channel, then any category;
    // null if both lists are empty.
    val resolvedTarget = when {
        preferredTarget == FocusRestoreTarget.CATEGORY && canRestoreCategory -> FocusRestoreTarget.CATEGORY
        canRestoreChannel -> FocusRestoreTarget.CHANNEL
        canRestoreCategory -> FocusRestoreTarget.CATEGORY
        uiState().filteredChannels.isNotEmpty() -> FocusRestoreTarget.CHANNEL
        visibleCategories.isNotEmpty() -> FocusRestoreTarget.CATEGORY
        else -> null
    }

    setPendingRestoreTarget(resolvedTarget)
    if (resolvedTarget != null) {
        // The nonce changes on every resolved restore, so a repeated target still differs.
        setFocusRestoreNonce(focusRestoreNonce() + 1)
    }
}
