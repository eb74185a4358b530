/*
 * Turns the preferred channels and the favorites into the guide's channel selection, and keeps the
 * favorite ids with it.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Favorite

internal class GuideChannelSelector(
    private val request: GuideBaseRequest
) {
    suspend operator fun invoke(
        preferredChannels: List<Channel>,
        favoritesList: List<Favorite>
    ): GuideChannelSelection {
        // Favorites match channels by contentId; the set drops duplicate ids and makes each lookup
        // quick.
        val favoriteIds = favoritesList.mapTo(mutableSetOf()) { it.contentId }
        // Both branches keep the preferred order; with no favorites, favorites-only yields an
        // empty list.
        val baseChannels = if (request.favoritesOnly) {
            preferredChannels.filter { it.id in favoriteIds }
        } else {
            preferredChannels
        }
        return GuideChannelSelection(
            channels = baseChannels,
            favoriteIds = favoriteIds
        )
    }
}
