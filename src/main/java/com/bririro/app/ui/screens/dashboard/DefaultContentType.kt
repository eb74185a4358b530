package com.bririro.app.ui.screens.dashboard

/** Default content type for lazy list items: no content type. */
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same, unspecified content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
