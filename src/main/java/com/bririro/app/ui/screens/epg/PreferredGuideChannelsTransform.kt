/*
 * Suspending transform that turns ordered favourite channel ids into guide channel lists for one
 * provider. For the all-channels category it forwards the id-ordered load unchanged. Any other
 * category pairs that load with the category's channel flow, passing both through
 * PreferredGuideChannelsCombine, and forwards the combined lists.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.app.ui.screens.home.HomeViewModel
import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal class PreferredGuideChannelsTransform(
    private val viewModel: EpgViewModel,
    private val providerId: Long,
    private val categoryId: Long,
) : suspend (FlowCollector<List<Channel>>, List<Long>) -> Unit {
    override suspend fun invoke(flow: FlowCollector<List<Channel>>, orderedIds: List<Long>) {
        // Built before the branch because both paths use it: it is forwarded alone or becomes the
        // first input of combine.
        val ordered = viewModel.loadGuideChannelsByOrderedIds(orderedIds, providerId)
        // combine emits nothing until both flows have emitted once, then re-emits whenever either
        // one changes.
        val channelsFlow = when {
            // Sentinel category id: no category filter is applied.
            categoryId == HomeViewModel.ALL_ID -> ordered
            else -> combine(
                ordered,
                viewModel.channelRepository.getChannelsByCategory(providerId, categoryId),
                PreferredGuideChannelsCombine,
            )
        }
        // emitAll returns only after the chosen flow completes.
        flow.emitAll(channelsFlow)
    }
}
