/*
 * Requests the next page for a lazy list or grid. A derived flag turns true once the last visible
 * item is within threshold items of the end. An effect calls onLoadMore while that flag is true,
 * more data remains and no load is running. The two overloads differ only in state type and
 * default threshold.
 */
package com.bririro.app.ui.components.shell

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

@Composable
fun InfiniteScrollEffect(
    listState: LazyListState,
    enabled: Boolean,
    canLoadMore: Boolean,
    isLoading: Boolean,
    threshold: Int = 3,
    onLoadMore: () -> Unit
) {
    if (!enabled) return
    // Recomputed only when the layout changes the result. Example: with 20 items and threshold 3,
    // the flag is true once the last visible index reaches 16, since 20 - 1 - 3 = 16.
    val shouldLoadMore = remember(listState, threshold) {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val totalItemsCount = layoutInfo.totalItemsCount
            if (totalItemsCount == 0) {
                return@derivedStateOf false
            }

            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf false
            lastVisibleItem.index >= totalItemsCount - 1 - threshold
        }
    }

    // Restarts whenever loading finishes or canLoadMore changes. The new collector reads the
    // current flag, so a list still scrolled near the end loads again without further scrolling.
    LaunchedEffect(shouldLoadMore, canLoadMore, isLoading) {
        snapshotFlow { shouldLoadMore.value }
            .distinctUntilChanged()
            .filter { it && canLoadMore && !isLoading }
            .collect {
                onLoadMore()
            }
    }
}

@Composable
fun InfiniteScrollEffect(
    gridState: LazyGridState,
    enabled: Boolean,
    canLoadMore: Boolean,
    isLoading: Boolean,
    threshold: Int = 6,
    onLoadMore: () -> Unit
) {
    if (!enabled) return
    val shouldLoadMore = remember(gridState, threshold) {
        derivedStateOf {
            val layoutInfo = gridState.layoutInfo
            val totalItemsCount = layoutInfo.totalItemsCount
            if (totalItemsCount == 0) {
                return@derivedStateOf false
            }

            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf false
            // Example: with 30 items and threshold 6, loading triggers from last visible index 23.
            lastVisibleItem.index >= totalItemsCount - 1 - threshold
        }
    }

    LaunchedEffect(shouldLoadMore, canLoadMore, isLoading) {
        snapshotFlow { shouldLoadMore.value }
            .distinctUntilChanged()
            .filter { it && canLoadMore && !isLoading }
            .collect {
                onLoadMore()
            }
    }
}
