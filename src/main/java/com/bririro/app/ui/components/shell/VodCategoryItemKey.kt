/*
 * Turns a per-option key function into an index-based key lookup over items.
 */
package com.bririro.app.ui.components.shell

class VodCategoryItemKey(
    private val key: (VodClassicCategoryOption) -> Any,
    val items: List<VodClassicCategoryOption>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
