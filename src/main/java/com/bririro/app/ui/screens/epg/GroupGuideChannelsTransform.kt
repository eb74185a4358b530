/*
 * Suspending transform that takes an ordered list of group member channel ids and forwards the
 * view model's channel lists for those ids, always for the provider it was built with.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class GroupGuideChannelsTransform(
    private val viewModel: EpgViewModel,
    private val providerId: Long,
) : suspend (FlowCollector<List<Channel>>, List<Long>) -> Unit {
    /**
     * emitAll keeps forwarding every loaded channel list and returns only after that flow
     * completes.
     */
    override suspend fun invoke(flow: FlowCollector<List<Channel>>, orderedIds: List<Long>) {
        flow.emitAll(viewModel.loadGuideChannelsByOrderedIds(orderedIds, providerId))
    }
}
