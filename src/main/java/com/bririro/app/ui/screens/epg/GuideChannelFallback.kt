/*
 * Picks the guide's channels: the preferred list when it has any, otherwise every channel.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Favorite

private class GuideChannelFallback {
    suspend operator fun invoke(
        allChannels: List<Channel>,
        preferredChannels: List<Channel>,
        favoritesList: List<Favorite>
    ): List<Channel> = preferredChannels.ifEmpty { allChannels }
}
