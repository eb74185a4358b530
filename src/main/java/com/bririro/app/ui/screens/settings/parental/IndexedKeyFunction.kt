/*
 * Adapts a per-item key lambda to an index-based function by looking up items[index].
 */
package com.bririro.app.ui.screens.settings.parental

internal class IndexedKeyFunction(
    private val key: (CategoryControlItem) -> Any,
    private val items: List<CategoryControlItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
