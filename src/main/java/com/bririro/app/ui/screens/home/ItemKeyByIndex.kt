/*
 * Maps a list index to the key of the item there.
 */
package com.bririro.app.ui.screens.home

private class ItemKeyByIndex(
    private val items: List<Any>,
    private val key: (Any) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
