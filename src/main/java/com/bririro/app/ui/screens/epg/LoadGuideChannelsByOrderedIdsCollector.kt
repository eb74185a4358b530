/*
 * Filters each incoming channel list to providerId when it is non-null, and otherwise keeps all
 * channels. The result then goes through orderedByRequestedRawIds with the requested ids before it
 * is forwarded, and an empty list is still forwarded.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.app.ui.model.orderedByRequestedRawIds
import com.bririro.domain.model.Channel

private class LoadGuideChannelsByOrderedIdsCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<Channel>>,
    private val providerId: Long?,
    private val ids: List<Long>
) : kotlinx.coroutines.flow.FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        val scopedChannels = if (providerId != null) {
            value.filter { it.providerId == providerId }
        } else {
            value
        }
        downstream.emit(scopedChannels.orderedByRequestedRawIds(ids))
    }
}
