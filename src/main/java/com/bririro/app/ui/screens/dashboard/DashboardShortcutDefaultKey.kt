package com.bririro.app.ui.screens.dashboard


/**
 * Maps every item to a null key, which leaves keying to the lazy layout.
 */
object DashboardShortcutDefaultKey : Function1<Any, Void?> {
    public override operator fun invoke(it: Any): Void? {
        return null
    }
}
