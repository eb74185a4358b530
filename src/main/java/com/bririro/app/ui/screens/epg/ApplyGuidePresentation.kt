/*
 * Pushes the current guide presentation choices into the view model's UI state. Without a base
 * snapshot, only the search query, scheduled-only flag, channel mode and density are written, and
 * everything else stays as it was. With a base snapshot, a filtered display snapshot is built from
 * it and the guide section of the state is replaced in a single update. Provider, category,
 * favorites and time-window fields come straight from the base snapshot, while channels, programs,
 * channel counts and staleness come from the display snapshot.
 */
package com.bririro.app.ui.screens.epg

import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.applyGuidePresentation(presentationState: GuidePresentationState) {
    val baseSnapshot = presentationState.baseSnapshot
    if (baseSnapshot == null) {
        _uiState.update {
            it.copy(
                searchQuery = presentationState.searchQuery,
                scheduledOnly = presentationState.scheduledOnly,
                channelMode = presentationState.channelMode,
                guideDensity = presentationState.density
            )
        }
        return
    }

    // Density is not passed here, so it is stored in the UI state but plays no part in which
    // channels survive filtering.
    val displaySnapshot = buildGuideDisplaySnapshot(
        baseSnapshot = baseSnapshot,
        searchQuery = presentationState.searchQuery,
        scheduledOnly = presentationState.scheduledOnly,
        channelMode = presentationState.channelMode
    )
    // Applying a base snapshot also resets isLoading, isLoadingCategories and error, so any
    // earlier failure message is cleared in the same update.
    _uiState.update { current ->
            current.copy(
                currentProviderName = baseSnapshot.currentProviderName,
                providerSourceLabel = baseSnapshot.providerSourceLabel,
                providerArchiveSummary = baseSnapshot.providerArchiveSummary,
                categories = baseSnapshot.categories,
                selectedCategoryId = baseSnapshot.selectedCategoryId,
                searchQuery = presentationState.searchQuery,
                scheduledOnly = presentationState.scheduledOnly,
                channelMode = presentationState.channelMode,
                guideDensity = presentationState.density,
                parentalControlLevel = baseSnapshot.parentalControlLevel,
                showFavoritesOnly = baseSnapshot.showFavoritesOnly,
                favoriteChannelIds = baseSnapshot.favoriteChannelIds,
                channels = displaySnapshot.channels,
                programsByChannel = displaySnapshot.programsByChannel,
                isLoading = false,
                isLoadingCategories = false,
                error = null,
                availableChannelCount = displaySnapshot.totalChannelCount,
                scheduledChannelCount = displaySnapshot.channelsWithSchedule,
                failedScheduleCount = baseSnapshot.failedScheduleCount,
                lastUpdatedAt = baseSnapshot.lastUpdatedAt,
                isGuideStale = displaySnapshot.isGuideStale,
                guideAnchorTime = baseSnapshot.guideAnchorTime,
                guideWindowStart = baseSnapshot.guideWindowStart,
                guideWindowEnd = baseSnapshot.guideWindowEnd,
                hasMoreChannels = baseSnapshot.hasMoreChannels
            )
        }
}
