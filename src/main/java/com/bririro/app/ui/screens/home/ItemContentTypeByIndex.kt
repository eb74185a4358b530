/*
 * Maps a list index to the content type of the item there.
 */
package com.bririro.app.ui.screens.home

private class ItemContentTypeByIndex(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
