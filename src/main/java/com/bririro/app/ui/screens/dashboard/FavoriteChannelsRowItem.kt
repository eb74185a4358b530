/*
 * Renders the favourite channel at a given index as a logo card whose click reports that channel
 * to the supplied callback.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bririro.domain.model.Channel

class FavoriteChannelsRowItem(
    private val items: List<Channel>,
    private val onChannelClick: (Channel) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
            // The index must lie within items, and the click lambda captures this channel, so the
            // callback receives the card's own channel rather than an index.
            val channel = items[index]
            // The click handler is rebuilt only when the callback or the channel changes.
            val click = remember(onChannelClick, channel) { { onChannelClick(channel) } }
            FavoriteChannelLogoCard(
                channel = channel,
                onClick = click
            )
    }
}
