/*
 * Turns the list layout and UI state into a snapshot flow of a near-end flag, and calls
 * loadMoreChannels each time that flag turns from false to true.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * Prefetches the next channel page when scroll approaches the end of the loaded list.
 */
internal suspend fun loadMoreWhenNearEnd(
    channelListState: LazyListState,
    uiState: State<HomeUiState>,
    viewModel: HomeViewModel,
) {
    snapshotFlow {
        val layoutInfo = channelListState.layoutInfo
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        val total = layoutInfo.totalItemsCount
        // With 20 items, the flag turns true once index 15 is visible, and it stays false while
        // hasMoreChannels is false or the list is empty.
        uiState.value.hasMoreChannels &&
            total > 0 &&
            lastVisible >= total - 5
    }.distinctUntilChanged()
        .filter { nearEnd -> nearEnd }
        .collect { viewModel.loadMoreChannels() }
}
