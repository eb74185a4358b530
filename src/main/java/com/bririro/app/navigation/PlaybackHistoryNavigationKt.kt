/*
 * Rebuilds a player request from a playback history entry, copying each field and storing the
 * content type as its enum name.
 */
@file:JvmName("PlaybackHistoryNavigationKt")

package com.bririro.app.navigation

import com.bririro.domain.model.PlaybackHistory

fun PlaybackHistory.toPlayerNavigationRequest(): PlayerNavigationRequest {
    return PlayerNavigationRequest(
        streamUrl = streamUrl,
        title = title,
        contentId = contentId,
        providerId = providerId,
        contentType = contentType.name,
        posterUrl = posterUrl,
        seriesId = seriesId,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber
    )
}
