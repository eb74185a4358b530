/*
 * File-private function object forwarding each ProviderXtreamLiveSyncMode it receives directly to
 * the view model's updateXtreamLiveSyncMode.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ProviderXtreamLiveSyncMode

private class XtreamLiveSyncModeSecondaryUpdater(
    private val viewModel: ProviderSetupViewModel
) : (ProviderXtreamLiveSyncMode) -> Unit {
    override fun invoke(mode: ProviderXtreamLiveSyncMode) = viewModel::updateXtreamLiveSyncMode.invoke(mode)
}
