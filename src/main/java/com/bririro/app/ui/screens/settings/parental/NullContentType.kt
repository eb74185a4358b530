package com.bririro.app.ui.screens.settings.parental

// Default content type for lazy list items: none.
internal object NullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(items: Any?): Any? = null
}
