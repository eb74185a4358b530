package com.bririro.app.ui.screens.settings

/** Maps a list index to the content type of the quick filter at that position. */
class LiveTvQuickFilterContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be a valid position in items; the type is taken from the item, not from its
     * position.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
