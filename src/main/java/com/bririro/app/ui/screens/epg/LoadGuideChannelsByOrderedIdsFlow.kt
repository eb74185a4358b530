/*
 * Every upstream channel list becomes one emission: it is narrowed to providerId, passed through
 * orderedByRequestedRawIds with ids, and sent on. Each collect call starts a fresh upstream
 * collection.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.app.ui.model.orderedByRequestedRawIds
import com.bririro.domain.model.Channel

internal class LoadGuideChannelsByOrderedIdsFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<List<Channel>>,
    private val providerId: Long?,
    private val ids: List<Long>
) : kotlinx.coroutines.flow.Flow<List<Channel>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Channel>>) {
        upstream.collect { loadedChannels ->
            val scopedChannels = if (providerId != null) {
                loadedChannels.filter { it.providerId == providerId }
            } else {
                loadedChannels
            }
            collector.emit(scopedChannels.orderedByRequestedRawIds(ids))
        }
    }
}
