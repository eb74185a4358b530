/*
 * Reloads override state for a channel: the mapping is fetched again only when refreshMapping is
 * true, and candidates are always re-queried for the query.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.loadEpgOverrideCandidates(
    refreshMapping: Boolean,
    channel: Channel,
    query: String
) {
    val mapping = if (refreshMapping) {
        epgSourceRepository.getChannelMapping(channel.providerId, channel.id)
    } else {
        _overrideUiState.value.currentMapping
    }
    val candidates = epgSourceRepository.getOverrideCandidates(channel.providerId, query)
    // The trailing false, false and null are written on every call.
    _overrideUiState.update {
        it.copy(
            channel,
            mapping,
            query,
            candidates,
            false,
            false,
            null
        )
    }
}
