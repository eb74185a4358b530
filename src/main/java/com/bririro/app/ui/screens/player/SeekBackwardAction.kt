/*
 * Wraps PlayerViewModel.seekBackward as a no-argument function object for callbacks.
 */
package com.bririro.app.ui.screens.player

internal class SeekBackwardAction(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() {
    receiver.seekBackward()
}
}
