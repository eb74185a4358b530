/*
 * Looks up the item at an index and returns contentType of it, for a lazy list's contentType
 * parameter.
 */
package com.bririro.app.ui.screens.search

/**
 * Maps a list index to that item's content type; the index must be in range.
 */
class SearchChannelContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (
        Int) -> Any?
{
    public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
