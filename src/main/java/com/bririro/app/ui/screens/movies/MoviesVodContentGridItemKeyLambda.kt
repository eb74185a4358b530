package com.bririro.app.ui.screens.movies

internal class MoviesVodContentGridItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Resolves the grid index to its item first; an out-of-range index throws.
     */
    override fun invoke(lazyGridItemScope: Int): Any {
        return key(items[lazyGridItemScope])
    }
}
