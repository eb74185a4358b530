/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.bririro.app.ui.screens.series

internal fun GridItemKeyLookup(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index ->
    key(items[index])
}
