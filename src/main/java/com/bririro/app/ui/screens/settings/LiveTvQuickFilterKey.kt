package com.bririro.app.ui.screens.settings

/** Maps a list index to the key of the quick filter at that position. */
class LiveTvQuickFilterKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Index must be a valid position in items, or the lookup throws; the key is derived from the
     * item itself.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
