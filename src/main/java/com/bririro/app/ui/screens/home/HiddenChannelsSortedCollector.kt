/*
 * Sorts every emitted channel list by name before passing it to the wrapped collector, so each
 * emission in yields exactly one out.
 */
package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

/**
 * Sort-and-forward wrapper used inside [HiddenChannelsSortedFlow.collect].
 */
internal class HiddenChannelsSortedCollector(
    private val collector: FlowCollector<List<com.bririro.domain.model.Channel>>,
) : FlowCollector<List<com.bririro.domain.model.Channel>> {
    override suspend fun emit(value: List<com.bririro.domain.model.Channel>) {
        // sortedWith returns a new list.
        val sorted = value.sortedWith(ChannelNameComparator)
        collector.emit(sorted)
    }
}
