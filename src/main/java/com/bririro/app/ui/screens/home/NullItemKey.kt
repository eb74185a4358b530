package com.bririro.app.ui.screens.home

// Default item key for lazy lists: no explicit key.
object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for any item, so no item gets an explicit key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
