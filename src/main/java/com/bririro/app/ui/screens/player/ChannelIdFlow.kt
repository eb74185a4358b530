package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a flow of channels to a flow of channel IDs.
 */
internal class ChannelIdFlow(
    private val source: Flow<Channel?>
) : Flow<Long?> {
    /**
     * Each collect re-collects source, and nothing is cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Long?>) {
        source.collect(ChannelIdMapCollector(collector))
    }
}
