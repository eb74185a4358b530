/*
 * Wraps PlayerViewModel.onLiveOverlayInteraction as a no-argument function object for callbacks.
 */
package com.bririro.app.ui.screens.player

private class PlayerLiveOverlayInteraction1(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() {
    receiver.onLiveOverlayInteraction()
}
}
