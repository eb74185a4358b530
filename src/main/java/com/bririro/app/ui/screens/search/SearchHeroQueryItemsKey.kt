/*
 * Maps a lazy list index to the key that key returns for items[index].
 */
package com.bririro.app.ui.screens.search

internal class SearchHeroQueryItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
