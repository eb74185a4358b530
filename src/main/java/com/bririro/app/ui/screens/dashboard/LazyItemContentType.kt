package com.bririro.app.ui.screens.dashboard

/** Maps a lazy list index to the content type of the item at that index. */
class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie within items; null elements are passed to contentType unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
