/*
 * Adapts the view model's updateEpgSyncMode into a function value taking a ProviderEpgSyncMode, so
 * it can be handed around as a callback.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ProviderEpgSyncMode

internal class EpgSyncModePrimaryUpdater(
    private val viewModel: ProviderSetupViewModel
) : (ProviderEpgSyncMode) -> Unit {
    override fun invoke(mode: ProviderEpgSyncMode) = viewModel::updateEpgSyncMode.invoke(mode)
}
