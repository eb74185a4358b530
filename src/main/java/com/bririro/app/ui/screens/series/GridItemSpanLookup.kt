/*
 * Turns a per-item span function into an index lookup over items, passing the grid span scope
 * along as receiver.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal fun GridItemSpanLookup(span: LazyGridItemSpanScope.(Any?) -> GridItemSpan, items: List<Any?>): LazyGridItemSpanScope.(Int) -> GridItemSpan = { index ->
    span(this, items[index])
}
