package com.bririro.app.ui.screens.home

// Maps a lazy list index to the key of the item at that index.
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException; key receives the raw item.
        return key(items[index])
    }
}
