/*
 * Builds the guide's channel selection by dropping channels whose category the request hides, and
 * gathers favorite content ids into a set for quick membership checks.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Favorite

internal fun buildGuideChannelSelection(
    request: GuideBaseRequest,
    channels: List<Channel>,
    favorites: List<Favorite>
): GuideChannelSelection {
    val favoriteIds = favorites.mapTo(mutableSetOf()) { it.contentId }
    return GuideChannelSelection(
        channels = channels.filter { channel ->
            channel.categoryId !in request.hiddenCategoryIds
        },
        favoriteIds = favoriteIds
    )
}
