/*
 * Scrolls the dragged channel's row into view and focuses it in reorder mode, returning early when
 * nothing is dragged or the channel is absent from the filtered list.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.bririro.domain.model.Channel

/**
 * Keeps the dragged channel scrolled into view and focused during reorder mode.
 */
internal suspend fun reorderFocusFollow(
    isReorderMode: Boolean,
    channelListState: LazyListState,
    draggingChannel: MutableState<Channel?>,
    uiState: State<HomeUiState>,
    channelFocusRequesters: Map<Long, FocusRequester>,
) {
    if (!isReorderMode) return
    val draggingId = draggingChannel.value?.id ?: return
    val targetIndex = uiState.value.filteredChannels.indexOfFirst { it.id == draggingId }
    if (targetIndex < 0) return
    val first = channelListState.layoutInfo.visibleItemsInfo.firstOrNull()?.index
    val last = channelListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
    // Edge rows count as out of view: with items 4 to 10 visible, index 4 or 10 scrolls and 5 to 9
    // do not, while an empty layout skips scrolling.
    if (first != null && last != null && (targetIndex <= first || targetIndex >= last)) {
        channelListState.scrollToItem(targetIndex)
    }
    // Any exception from requestFocus is swallowed, and an id with no requester is skipped.
    runCatching {
        channelFocusRequesters[draggingId]?.requestFocus()
    }
}
