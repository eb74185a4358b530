/*
 * Turns a per-item key function into the grid's per-index key; the list must be the one whose size
 * the grid counts.
 */
package com.bririro.app.ui.screens.movies

internal class MoviesVodContentGridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Resolves the grid index to its item first; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
