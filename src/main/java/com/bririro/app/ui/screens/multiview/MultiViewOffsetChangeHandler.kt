package com.bririro.app.ui.screens.multiview

/**
 * Turns each offset change into a bare signal that carries no payload.
 */
internal class MultiViewOffsetChangeHandler {
    // The inputs are ignored; each call only signals that a change happened.
    suspend operator fun invoke(hasEngines: Boolean, offsetMs: Int) {
    }
}
