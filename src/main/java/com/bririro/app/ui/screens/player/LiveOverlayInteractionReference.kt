/*
 * Wraps a PlayerViewModel as a no-argument function that forwards each call to
 * onLiveOverlayInteraction.
 */
package com.bririro.app.ui.screens.player

private class LiveOverlayInteractionReference(
    private val viewModel: PlayerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onLiveOverlayInteraction()
    }
}
