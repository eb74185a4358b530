/*
 * Stores each new provider list in the UI state and prunes the live source options to those still
 * usable with it.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal fun HomeViewModel.collectLiveSourceProviders() = object : FlowCollector<List<Provider>> {
    override suspend fun emit(value: List<Provider>) {
        val currentProviders = value

        // The filter reads options from the current state only. An option dropped here, such as
        // one whose provider id is no longer listed or is not M3U, is not brought back by later
        // emissions.
        _uiState.update { current ->
            // Keep only sources backed by an M3U provider, plus the combined M3U source.
            val filteredOptions = current.liveSourceOptions.filter { option ->
                when (val source = option.source) {
                    is ActiveLiveSource.ProviderSource ->
                        currentProviders.firstOrNull { it.id == source.providerId }?.type == ProviderType.M3U
                    is ActiveLiveSource.CombinedM3uSource -> true
                }
            }
            current.copy(
                providers = currentProviders,
                liveSourceOptions = filteredOptions
            )
        }
    }
}
