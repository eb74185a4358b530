package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel

internal class PreferredGuideChannelsFilter {
    suspend operator fun invoke(
        filteredChannels: List<Channel>,
        preferredChannels: List<Channel>
    ): List<Channel> {
        // A set gives constant-time membership checks; the result keeps filteredChannels' order.
        val preferredIds = preferredChannels.mapTo(mutableSetOf()) { it.id }
        return filteredChannels.filter { it.id in preferredIds }
    }
}

/** The combine step of the preferred page: the ordered channels that are in the category. */
internal val PreferredGuideChannelsCombine: suspend (List<Channel>, List<Channel>) -> List<Channel> = PreferredGuideChannelsFilter()::invoke
