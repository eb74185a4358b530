/*
 * Wraps the view model's program-search clearing as a no-argument callback.
 */
package com.bririro.app.ui.screens.epg

internal class ClearProgramSearchAction(
    private val viewModel: EpgViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearProgramSearch()
}
