/*
 * File-private function object that forwards each ProviderEpgSyncMode it receives directly to the
 * view model's updateEpgSyncMode.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ProviderEpgSyncMode

private class EpgSyncModeSecondaryUpdater(
    private val viewModel: ProviderSetupViewModel
) : (ProviderEpgSyncMode) -> Unit {
    override fun invoke(mode: ProviderEpgSyncMode) = viewModel::updateEpgSyncMode.invoke(mode)
}
