/*
 * When Compose disposes the effect, clears the keep-screen-on flag from the player window; a null
 * window makes this a no-op.
 */
package com.bririro.app.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerWindowDisposeResult(
    private val playerWindow: android.view.Window?
) : DisposableEffectResult {
    override fun dispose() {
        playerWindow?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
