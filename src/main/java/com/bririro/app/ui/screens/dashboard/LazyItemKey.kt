package com.bririro.app.ui.screens.dashboard

/** Maps a lazy list index to the key of the item at that index. */
class LazyItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items' range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
