/*
 * Turns a per-item content-type function into an index-based one by applying it to items[index];
 * an out-of-range index throws.
 */
package com.bririro.app.ui.screens.dashboard


class DashboardShortcutItemContentType(private val contentType: Function1<Any, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? {
        return this.contentType.invoke(items[index])
    }
}
