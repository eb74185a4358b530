package com.bririro.app.ui.screens.movies

internal class MoviesVodContentGridItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Resolves the grid index to its item first; an out-of-range index throws.
     */
    override fun invoke(lazyGridItemScope: Int): Any? {
        return contentType(items[lazyGridItemScope])
    }
}
