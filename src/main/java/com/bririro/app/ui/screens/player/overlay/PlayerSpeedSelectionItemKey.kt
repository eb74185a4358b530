/*
 * Adapts a per-item key function to an index lookup by applying key to items[index].
 */
package com.bririro.app.ui.screens.player.overlay

class PlayerSpeedSelectionItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
