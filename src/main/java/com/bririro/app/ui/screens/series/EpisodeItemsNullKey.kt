package com.bririro.app.ui.screens.series

object EpisodeItemsNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument and maps every item to null.
     */
    override fun invoke(p1: Any?): Any? = null
}
