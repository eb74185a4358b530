/*
 * Maps each channel to its positive id, or null otherwise.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

class PositiveChannelIdMapCollector<T>(private val collector: FlowCollector<Long?>) : FlowCollector<Channel?> {
    override suspend fun emit(value: Channel?) {
        var channelId: Long? = null
        if (value != null) {
            val id = value.id
            if (id > 0L) {
                channelId = id
            }
        }
        // One value goes downstream per upstream value, so nulls are emitted, not skipped.
        collector.emit(channelId)
    }
}
