/*
 * Wraps PlayerViewModel.stopCurrentRecording as a no-argument function object for callbacks.
 */
package com.bririro.app.ui.screens.player

internal class StopCurrentRecordingAction(private val receiver: PlayerViewModel) : () -> Unit {
    override fun invoke() {
    receiver.stopCurrentRecording()
}
}
