/*
 * Content type function that returns null for every item.
 */
package com.bririro.app.ui.screens.player.overlay

object PlayerSleepTimerDefaultContentType : Function1<Any?, Void?> {
    override operator fun invoke(it: Any?): Void? {
        return null
    }
}
