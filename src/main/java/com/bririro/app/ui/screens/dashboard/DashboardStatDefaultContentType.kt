package com.bririro.app.ui.screens.dashboard


/**
 * Maps every stat item to a null content type, so all stat chips share one type.
 */
object DashboardStatDefaultContentType : Function1<Any, Void?> {
    public override operator fun invoke(it: Any): Void? {
        return null
    }
}
