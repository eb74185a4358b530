/*
 * Marks the UI state as saved once a non-null provider is emitted.
 */
package com.bririro.app.ui.screens.provider

import kotlinx.coroutines.flow.update

internal class SavedProviderCollector(
    private val viewModel: ProviderSetupViewModel
) : kotlinx.coroutines.flow.FlowCollector<com.bririro.domain.model.Provider?> {
    override suspend fun emit(value: com.bririro.domain.model.Provider?) {
        // A null emission is ignored, so nothing here ever resets isSaved to false.
        if (value != null) {
            viewModel._uiState.update { current ->
                current.copy(isSaved = true)
            }
        }
    }
}
