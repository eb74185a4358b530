/*
 * Adapts a span function that takes the item itself into the index-based form a lazy grid calls,
 * looking up the movie at that index and passing the span scope through unchanged.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.bririro.domain.model.Movie

class MoviesVodClassicGridSpan(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Movie>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items[index])
}
