/*
 * Wraps PlayerViewModel.seekToLiveEdge as a no-argument function object for callbacks.
 */
package com.bririro.app.ui.screens.player

internal class SeekToLiveEdgeAction(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() {
    receiver.seekToLiveEdge()
}
}
