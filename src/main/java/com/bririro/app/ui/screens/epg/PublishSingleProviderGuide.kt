/*
 * Publishes the first page of one provider's guide by loading programs for at most PAGE_SIZE
 * channels in the requested window and publishing the snapshot. It then starts fallback enrichment
 * and the next-page prefetch for those same channels.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Category
import com.bririro.domain.model.Provider

internal suspend fun EpgViewModel.publishSingleProviderGuide(
    provider: Provider,
    request: GuideBaseRequest,
    providerSourceLabel: String,
    providerArchiveSummary: String,
    categories: List<Category>,
    selection: GuideChannelSelection
) {
    // Programs are loaded for this first page only, and later channels are left to the prefetch
    // scheduled below.
    val boundedChannels = selection.channels.take(EpgViewModel.PAGE_SIZE)
    val result = loadGuidePrograms(
        providerId = provider.id,
        channels = boundedChannels,
        windowStart = request.windowStart,
        windowEnd = request.windowEnd
    )
    publishGuideSnapshot(
        providerId = provider.id,
        providerName = provider.name,
        providerSourceLabel = providerSourceLabel,
        providerArchiveSummary = providerArchiveSummary,
        activeProviderCategories = categories,
        request = request,
        selection = selection,
        result = result
    )
    scheduleGuideFallbackEnrichment(
        context = GuideFallbackContext(
            providerId = provider.id,
            selectedCategoryId = request.resolvedCategoryId,
            anchorTime = request.anchorTime,
            windowStart = request.windowStart,
            windowEnd = request.windowEnd,
            visibleChannelIds = boundedChannels.map { it.id }
        ),
        visibleChannels = boundedChannels,
        programsByChannel = result.programsByChannel
    )
    // Runs after publishing so the prefetch reads the snapshot just written rather than an older
    // one.
    baseGuideSnapshot.value?.let { snapshot -> schedulePrefetchNextPage(snapshot) }
    finalizeStartupCategory(request.resolvedCategoryId)
}
