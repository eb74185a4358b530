package com.bririro.app.ui.screens.dashboard


/**
 * Maps every item to a null content type, so all shortcut cards share one type.
 */
object DashboardShortcutDefaultContentType : Function1<Any, Void?> {
    public override operator fun invoke(it: Any): Void? {
        return null
    }
}
