/*
 * Stores the chosen Live TV channel mode in the view model's UI state, then clears the preview
 * unless the mode is PRO.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.model.LiveTvChannelMode
import kotlinx.coroutines.flow.update

internal class LiveTvChannelModeUpdater(
    private val viewModel: HomeViewModel
) {
    suspend operator fun invoke(mode: LiveTvChannelMode) {
        viewModel._uiState.update { state ->
            state.copy(liveTvChannelMode = mode)
        }
        if (mode != LiveTvChannelMode.PRO) {
            viewModel.clearPreview()
        }
    }
}
