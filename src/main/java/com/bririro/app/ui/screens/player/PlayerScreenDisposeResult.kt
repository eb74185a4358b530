/*
 * Compose disposal cleanup that clears the activity's picture-in-picture state when an activity is
 * present, then tells the view model the screen was disposed.
 */
package com.bririro.app.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import com.bririro.app.MainActivity

internal class PlayerScreenDisposeResult(
    private val mainActivity: MainActivity?,
    private val viewModel: PlayerViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // With a null activity only this step is skipped; the view model is still notified.
        mainActivity?.clearPlayerPictureInPictureState()
        viewModel.onPlayerScreenDisposed()
    }
}
