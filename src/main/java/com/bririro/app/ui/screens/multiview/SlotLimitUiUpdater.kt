/*
 * Mirrors each emitted runtime slot limit into the view model's UI state, leaving the other state
 * fields unchanged.
 */
package com.bririro.app.ui.screens.multiview

import kotlinx.coroutines.flow.FlowCollector

internal class SlotLimitUiUpdater(
    private val viewModel: MultiViewViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(limit: Int) {
        viewModel._uiState.value = viewModel._uiState.value.copy(runtimeActiveSlotLimit = limit)
    }
}
