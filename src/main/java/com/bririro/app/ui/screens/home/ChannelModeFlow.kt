/*
 * Maps each stored string from source to a LiveTvChannelMode through fromStorage, emitting one
 * mode per upstream value.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.model.LiveTvChannelMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelModeFlow(
    private val source: Flow<String>
) : Flow<LiveTvChannelMode> {
    override suspend fun collect(collector: FlowCollector<LiveTvChannelMode>) {
        // Each collector starts its own collection of source.
        source.collect { stored ->
            collector.emit(LiveTvChannelMode.fromStorage(stored))
        }
    }
}
