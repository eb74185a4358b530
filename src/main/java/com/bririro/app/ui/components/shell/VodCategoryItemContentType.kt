/*
 * Turns a per-option content-type function into an index-based lookup over items for a lazy list.
 */
package com.bririro.app.ui.components.shell

class VodCategoryItemContentType(
    private val contentType: (VodClassicCategoryOption) -> Any?,
    val items: List<VodClassicCategoryOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
