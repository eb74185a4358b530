/*
 * Wraps PlayerViewModel.toggleMute as a no-argument function object for callbacks.
 */
package com.bririro.app.ui.screens.player

private class ToggleMuteAction(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() {
    receiver.toggleMute()
}
}
