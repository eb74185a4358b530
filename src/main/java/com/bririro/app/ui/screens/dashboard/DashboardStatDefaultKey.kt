package com.bririro.app.ui.screens.dashboard


/**
 * Maps every stat item to a null key, so keying is left to the lazy layout.
 */
object DashboardStatDefaultKey : Function1<Any, Void?> {
    public override operator fun invoke(it: Any): Void? {
        return null
    }
}
