/*
 * Index-based key lookup for the grid, built from a per-item key function.
 */
package com.bririro.app.ui.screens.series

private class SeriesGridKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
