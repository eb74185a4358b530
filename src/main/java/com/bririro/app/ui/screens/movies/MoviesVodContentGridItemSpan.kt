/*
 * Adapts a span function that takes an item to the lazy grid's per-index span form. It looks up
 * each index in the list it was built with, so that list must match the grid's item count.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MoviesVodContentGridItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // The index is resolved to its item, then span picks that item's width using the grid's
        // span scope.
        return span(scope, items[index])
    }
}
