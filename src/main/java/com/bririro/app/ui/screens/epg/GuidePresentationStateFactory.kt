/*
 * Builds a GuidePresentationState from an optional base snapshot and the user's guide settings,
 * trimming the search query so that "  news " is stored as "news".
 */
package com.bririro.app.ui.screens.epg

internal fun createGuidePresentationState(
    baseSnapshot: GuideBaseSnapshot?,
    searchQuery: String,
    scheduledOnly: Boolean,
    channelMode: GuideChannelMode,
    density: GuideDensity
): GuidePresentationState {
    return GuidePresentationState(
        baseSnapshot = baseSnapshot,
        searchQuery = searchQuery.trim(),
        scheduledOnly = scheduledOnly,
        channelMode = channelMode,
        density = density
    )
}
