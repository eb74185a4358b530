/*
 * Adapts the view model's refresh call into a no-argument callback.
 */
package com.bririro.app.ui.screens.epg

internal class RefreshEpgAction(
    private val viewModel: EpgViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
