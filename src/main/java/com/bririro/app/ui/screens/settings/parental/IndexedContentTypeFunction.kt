/*
 * Adapts a per-item content-type lambda to an index-based function by looking up items[index].
 */
package com.bririro.app.ui.screens.settings.parental

internal class IndexedContentTypeFunction(
    private val contentType: (CategoryControlItem) -> Any?,
    private val items: List<CategoryControlItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
