/*
 * Turns a per-item content type function into an index lookup for lists.
 */
package com.bririro.app.ui.screens.series

internal fun ListItemContentTypeLookup(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index ->
    contentType(items[index])
}
