/*
 * Turns an item-based content-type lambda into an index lookup over a fixed label list.
 */
package com.bririro.app.ui.screens.dashboard

class DashboardStatRowContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
