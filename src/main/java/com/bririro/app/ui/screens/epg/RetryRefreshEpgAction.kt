/*
 * Retries loading by calling the same view-model refresh as a callback.
 */
package com.bririro.app.ui.screens.epg

internal class RetryRefreshEpgAction(
    private val viewModel: EpgViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
