/*
 * Wraps PlayerViewModel.stopCasting as a no-argument function object for callbacks.
 */
package com.bririro.app.ui.screens.player

internal class StopCastingAction(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() {
    receiver.stopCasting()
}
}
