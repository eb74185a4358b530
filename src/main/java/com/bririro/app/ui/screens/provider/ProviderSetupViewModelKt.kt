/*
 * Gives the default EPG sync mode for a setup source type, and every current type maps to
 * BACKGROUND.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.model.ProviderEpgSyncMode

internal fun defaultEpgSyncModeFor(sourceType: ProviderSetupViewModel.SetupSourceType): ProviderEpgSyncMode =
    when (sourceType) {
        ProviderSetupViewModel.SetupSourceType.XTREAM,
        ProviderSetupViewModel.SetupSourceType.STALKER,
        ProviderSetupViewModel.SetupSourceType.M3U -> ProviderEpgSyncMode.BACKGROUND
    }
