/*
 * Turns a per-item key function into an index lookup for lists.
 */
package com.bririro.app.ui.screens.series

internal fun ListItemKeyLookup(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index ->
    key(items[index])
}
