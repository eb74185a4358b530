/*
 * Turns a stream of nullable channels into a stream of channel ids, or null.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PositiveChannelIdFlow(private val upstream: Flow<Channel?>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // A fresh wrapper per collect call keeps separate collectors independent.
        upstream.collect(PositiveChannelIdMapCollector<Unit>(collector))
    }
}
