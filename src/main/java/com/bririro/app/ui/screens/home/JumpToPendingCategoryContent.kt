/*
 * Clears a pending jump into a category's channel list once it can run. It acts only when the
 * selected category still matches the pending id and loading is done. At that point it calls
 * requestChannelFocusFromCategory and clears the pending id.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal suspend fun jumpToPendingCategoryContent(
    scope: CoroutineScope,
    pendingCategoryContentJumpCategoryId: () -> Long?,
    setPendingCategoryContentJumpCategoryId: (Long?) -> Unit,
    uiState: () -> HomeUiState,
    lastFocusedChannelId: () -> Long?,
    setLastFocusedChannelId: (Long?) -> Unit,
    setPreferredRestoreTarget: (String) -> Unit,
    setPendingRestoreTarget: (FocusRestoreTarget?) -> Unit,
    focusRestoreNonce: () -> Int,
    setFocusRestoreNonce: (Int) -> Unit,
    channelFocusRequesters: MutableMap<Long, FocusRequester>
) {
    val categoryId = pendingCategoryContentJumpCategoryId() ?: return
    // If the selection moved to another category, the pending jump is dropped rather than kept for
    // later.
    if (uiState().selectedCategory?.id != categoryId) {
        setPendingCategoryContentJumpCategoryId(null)
        return
    }

    // While loading, it returns without clearing, so a later call retries once the channels are
    // ready.
    if (uiState().isLoading) {
        return
    }

    // An empty filtered list skips the focus request, but the pending id is still cleared below.
    if (uiState().filteredChannels.isNotEmpty()) {
        requestChannelFocusFromCategory(
            scope = scope,
            uiState = uiState,
            lastFocusedChannelId = lastFocusedChannelId,
            setLastFocusedChannelId = setLastFocusedChannelId,
            setPreferredRestoreTarget = setPreferredRestoreTarget,
            setPendingRestoreTarget = setPendingRestoreTarget,
            focusRestoreNonce = focusRestoreNonce,
            setFocusRestoreNonce = setFocusRestoreNonce,
            channelFocusRequesters = channelFocusRequesters
        )
    }
    // Both outcomes clear the id, so the next call returns at the null check and the jump cannot
    // repeat.
    setPendingCategoryContentJumpCategoryId(null)
}
