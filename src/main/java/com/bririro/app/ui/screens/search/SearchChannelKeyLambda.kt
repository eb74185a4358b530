/*
 * Looks up the item at an index and returns key of it, for a lazy list's key parameter.
 */
package com.bririro.app.ui.screens.search

/**
 * Maps a list index to the key of that item; the index must be in range.
 */
class SearchChannelKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any
{
    public override operator fun invoke(index: Int): Any = key(items[index])
}
