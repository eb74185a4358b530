/*
 * Holds no buffer or state. Each collect starts a fresh upstream collection, so every collector
 * gets its own name-sorted stream.
 */
package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.Flow

/**
 * Named Flow wrapper whose [collect] forwards to a [HiddenChannelsSortedCollector].
 */
internal class HiddenChannelsSortedFlow(
    private val upstream: Flow<List<com.bririro.domain.model.Channel>>,
) : kotlinx.coroutines.flow.Flow<List<com.bririro.domain.model.Channel>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<com.bririro.domain.model.Channel>>) {
        upstream.collect(HiddenChannelsSortedCollector(collector))
    }
}
