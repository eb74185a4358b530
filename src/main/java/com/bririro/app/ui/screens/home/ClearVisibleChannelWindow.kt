package com.bririro.app.ui.screens.home

import androidx.compose.runtime.DisposableEffectResult

// Resets the visible channel window when the channel list leaves composition.
internal class ClearVisibleChannelWindow(
    private val viewModel: HomeViewModel
) : DisposableEffectResult {
    /**
     * Passing an empty list and null reports that no channels are visible once the list is
     * disposed.
     */
    override fun dispose() {
        viewModel.updateVisibleChannelWindow(emptyList(), null)
    }
}
