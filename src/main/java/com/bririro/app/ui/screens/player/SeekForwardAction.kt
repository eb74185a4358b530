/*
 * Wraps PlayerViewModel.seekForward as a no-argument function object for callbacks.
 */
package com.bririro.app.ui.screens.player

internal class SeekForwardAction(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() {
    receiver.seekForward()
}
}
