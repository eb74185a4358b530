/*
 * Decides whether a channel is locked by passing its category ID, adult flag and user-protection
 * flag to isLocked, together with the search UI state holder.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.runtime.State
import com.bririro.domain.model.Channel

internal class ChannelLockFilter(private val uiState: State<SearchUiState>) : (Channel) -> Boolean {
    override fun invoke(channel: Channel): Boolean =
        isLocked(uiState, channel.categoryId, channel.isAdult, channel.isUserProtected)
}
