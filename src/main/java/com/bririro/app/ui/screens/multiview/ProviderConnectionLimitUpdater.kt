/*
 * Tracks the active provider's connection limit. When the limit changes while any channel is
 * loaded, it restarts playback.
 */
package com.bririro.app.ui.screens.multiview

import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.FlowCollector

internal class ProviderConnectionLimitUpdater(
    private val viewModel: MultiViewViewModel,
) : FlowCollector<Provider?> {
    override suspend fun emit(value: Provider?) {
        // Only Xtream Codes providers yield a limit, raised to at least 1; a null provider or
        // another type gives null.
        val newLimit = value
            ?.takeIf { it.type == ProviderType.XTREAM_CODES }
            ?.maxConnections
            ?.coerceAtLeast(1)
        val changed = viewModel.activeProviderConnectionLimit != newLimit
        viewModel.activeProviderConnectionLimit = newLimit
        if (changed && viewModel.multiViewManager.hasAnyChannel) {
            viewModel.restartPlaybackIfActive()
        }
        // Signalled on every emission, whether or not the limit changed.
        viewModel.connectionLimitRead.complete(Unit)
    }
}
