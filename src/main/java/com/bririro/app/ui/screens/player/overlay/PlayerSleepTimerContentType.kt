/*
 * Adapts a per-item content type function to an index lookup by applying contentType to
 * items[index].
 */
package com.bririro.app.ui.screens.player.overlay

class PlayerSleepTimerContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
