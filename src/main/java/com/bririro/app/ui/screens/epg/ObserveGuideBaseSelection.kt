/*
 * Reacts to a new active live source and provider pair by sending the guide down one of three
 * paths. When both are null, it cancels any fallback job, clears the stored base snapshot and
 * resets the UI state to an empty guide with a NO_ACTIVE_PROVIDER error and a fresh time window. A
 * combined M3U source records its profile id as currentProviderId and observes the combined guide.
 * A provider source clears that id, resolves the Provider and observes that single provider's
 * guide. Any other pairing leaves the state untouched.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Provider
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.observeGuideBaseSelection(
    selection: Pair<ActiveLiveSource?, Provider?>
) {
    val (source, activeProvider) = selection
    when {
        source == null && activeProvider == null -> {
            guideFallbackJob?.cancel()
            baseGuideSnapshot.value = null
            _uiState.update {
                it.copy(
                    currentProviderName = null,
                    providerSourceLabel = "",
                    providerArchiveSummary = "",
                    currentProviderId = null,
                    categories = emptyList(),
                    channels = emptyList(),
                    programsByChannel = emptyMap(),
                    isLoading = false,
                    isLoadingCategories = false,
                    error = "NO_ACTIVE_PROVIDER",
                    availableChannelCount = 0,
                    scheduledChannelCount = 0,
                    failedScheduleCount = 0,
                    lastUpdatedAt = null,
                    isGuideStale = false,
                    guideAnchorTime = System.currentTimeMillis(),
                    // Guide window spans one hour back and six hours ahead.
                    guideWindowStart = System.currentTimeMillis() - HOUR_MS,
                    guideWindowEnd = System.currentTimeMillis() + 6 * HOUR_MS
                )
            }
        }
        source is ActiveLiveSource.CombinedM3uSource -> {
            _uiState.update { it.copy(currentProviderId = source.profileId) }
            observeCombinedGuide(source.profileId)
        }
        source is ActiveLiveSource.ProviderSource -> {
            _uiState.update { it.copy(currentProviderId = null) }
            // The passed provider is reused only if its id matches the source. Otherwise it is
            // loaded from the repository, and if that also yields null the function returns
            // without observing any guide.
            val provider = activeProvider
                ?.takeIf { it.id == source.providerId }
                ?: providerRepository.getProvider(source.providerId)
                ?: return
            observeSingleProviderGuide(provider)
        }
        else -> Unit
    }
}
