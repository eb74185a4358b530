/*
 * Turns a per-item content-type function into the index-based lookup a lazy grid asks for.
 */
package com.bririro.app.ui.screens.series

private class SeriesGridContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
