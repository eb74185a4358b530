/*
 * Builds the first guide view for the combined playlist in a fixed order. It loads programs for
 * the first page of selected channels and publishes the snapshot. It then schedules fallback
 * enrichment for those same channels and programs, and finally settles the startup category. Each
 * step reads the shared request, so the time window and category agree across the calls.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Category

internal class GuideSnapshotLoader(
    private val model: EpgViewModel,
    private val request: GuideBaseRequest,
    private val profileName: String,
    private val categories: List<Category>
) {
    suspend operator fun invoke(selection: GuideChannelSelection) {
        // With fewer channels than PAGE_SIZE, take returns them all; an empty selection gives an
        // empty page.
        val firstPaintChannels = selection.channels.take(EpgViewModel.PAGE_SIZE)
        val programs = model.loadCombinedGuidePrograms(
            firstPaintChannels,
            request.windowStart,
            request.windowEnd
        )
        model.publishGuideSnapshot(
            EpgViewModel.COMBINED_ID,
            profileName,
            "Combined M3U",
            "Guide data is merged from each member playlist's own EPG sources.",
            categories,
            request,
            selection,
            programs
        )
        model.scheduleGuideFallbackEnrichment(
            context = GuideFallbackContext(
                providerId = EpgViewModel.COMBINED_ID,
                selectedCategoryId = request.resolvedCategoryId,
                anchorTime = request.anchorTime,
                windowStart = request.windowStart,
                windowEnd = request.windowEnd,
                visibleChannelIds = firstPaintChannels.map { it.id }
            ),
            visibleChannels = firstPaintChannels,
            programsByChannel = programs.programsByChannel
        )
        model.finalizeStartupCategory(request.resolvedCategoryId)
    }
}
