package com.bririro.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Reports the ids of the channels visible in the channel list, together with the
 * last focused channel id, to the ViewModel whenever they change.
 */
internal suspend fun observeVisibleChannelWindow(
    channelListState: LazyListState,
    uiState: State<HomeUiState>,
    lastFocusedChannelId: MutableState<Long?>,
    viewModel: HomeViewModel,
) {
    snapshotFlow {
        // Visible item indices are read as positions in filteredChannels. Indices past its end are
        // dropped.
        val visibleIndices = channelListState.layoutInfo.visibleItemsInfo.mapNotNull { visibleItem ->
            uiState.value.filteredChannels.getOrNull(visibleItem.index)?.id
        }
        // The pair is re-emitted when the layout, the channel list or the focused id changes.
        // Identical pairs are suppressed.
        visibleIndices to lastFocusedChannelId.value
    }.distinctUntilChanged().collect { (visibleIds, focusedId) ->
        viewModel.updateVisibleChannelWindow(visibleIds, focusedId)
    }
}
