/*
 * Forwards each emitted channel downstream as just its ID.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector mapping channel to its ID.
 */
internal class ChannelIdMapCollector(
    private val collector: FlowCollector<Long?>
) : FlowCollector<Channel?> {
    override suspend fun emit(value: Channel?) {
        // A null channel becomes a null ID rather than being skipped.
        collector.emit(value?.id)
    }
}
