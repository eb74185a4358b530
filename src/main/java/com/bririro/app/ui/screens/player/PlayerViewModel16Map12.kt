package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

class PlayerViewModel16Map12<T>(private val collector: FlowCollector<Long?>) : FlowCollector<Channel?> {
    override suspend fun emit(value: Channel?) {
        var l: Long? = null
        if (value != null) {
            val l2 = value.id
            // Ids of zero or below count as no channel: id 0 emits null, id 42 emits 42.
            if (l2 > 0L) {
                l = l2
            }
        }
        collector.emit(l)
    }
}
