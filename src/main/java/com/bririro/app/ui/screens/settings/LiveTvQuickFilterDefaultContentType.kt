package com.bririro.app.ui.screens.settings

/** Default content type for quick filter list items: every item shares the same (null) type. */
object LiveTvQuickFilterDefaultContentType : Function1<Any?, Any?> {
    /**
     * Returning null for every item gives all rows one content type, so any row's composition can
     * be reused for another.
     */
    override operator fun invoke(item: Any?): Any? = null
}
