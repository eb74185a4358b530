package com.bririro.app.ui.screens.home

/**
 * Always returns null, whatever the input; one shared instance serves every caller.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
