/*
 * Copies each Drive auth emission into the view model's UI state: isDriveSignedIn becomes true
 * only for SignedIn and false for every other state.
 */
package com.bririro.app.ui.screens.provider

import kotlinx.coroutines.flow.update

internal class DriveAuthStateCollector(
    private val viewModel: ProviderSetupViewModel
) : kotlinx.coroutines.flow.FlowCollector<com.bririro.domain.manager.DriveAuthState> {
    override suspend fun emit(value: com.bririro.domain.manager.DriveAuthState) {
        viewModel._uiState.update { current ->
            current.copy(isDriveSignedIn = value is com.bririro.domain.manager.DriveAuthState.SignedIn)
        }
    }
}
