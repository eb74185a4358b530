/*
 * Clears the view model's preview whenever the owning disposable effect is disposed.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.DisposableEffectResult

internal class ClearPreviewOnDispose(
    private val viewModel: HomeViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearPreview()
    }
}
