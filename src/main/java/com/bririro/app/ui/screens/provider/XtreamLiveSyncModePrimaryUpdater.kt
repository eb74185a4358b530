/*
 * Adapts the view model's updateXtreamLiveSyncMode into a function value taking a
 * ProviderXtreamLiveSyncMode, for use as a callback.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ProviderXtreamLiveSyncMode

internal class XtreamLiveSyncModePrimaryUpdater(
    private val viewModel: ProviderSetupViewModel
) : (ProviderXtreamLiveSyncMode) -> Unit {
    override fun invoke(mode: ProviderXtreamLiveSyncMode) = viewModel::updateXtreamLiveSyncMode.invoke(mode)
}
