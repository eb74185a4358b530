package com.bririro.app.ui.screens.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririro.domain.model.Category

internal fun ColumnScope.updateFocusRestoreTarget(
    visibleCategories: List<Category>,
    preferredRestoreTarget: MutableState<String?>,
    lastFocusedChannelId: MutableState<Long?>,
    uiState: State<HomeUiState>,
    lastFocusedCategoryId: MutableState<Long?>,
    pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    focusRestoreNonce: MutableState<Int>
) {
    // A stored name matching no FocusRestoreTarget falls back to CHANNEL.
    val target = runCatching { FocusRestoreTarget.valueOf(readPreferredRestoreTarget(preferredRestoreTarget)) }
        .getOrDefault(FocusRestoreTarget.CHANNEL)
    val lastChannelId = readLastFocusedChannelId(lastFocusedChannelId)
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
            // Neither remembered item is still visible, so pick whichever list has entries; null
            // when both are empty.
            readUiState(uiState).filteredChannels.isNotEmpty() -> FocusRestoreTarget.CHANNEL
            visibleCategories.isNotEmpty() -> FocusRestoreTarget.CATEGORY
            else -> null
        }
    )
    // The nonce changes only alongside a non-null pending target, so a repeat of the same target
    // still counts as a new restore.
    if (readPendingRestoreTarget(pendingRestoreTarget) != null) {
        writeFocusRestoreNonce(focusRestoreNonce, readFocusRestoreNonce(focusRestoreNonce) + 1)
    }
}
