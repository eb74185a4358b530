/*
 * Re-emits every channel list the view model loads for these ids and this provider, suspending
 * until that flow completes.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.emitAll

private suspend fun kotlinx.coroutines.flow.FlowCollector<List<Channel>>.emitGuideChannelsForProvider(
    ids: List<Long>,
    viewModel: EpgViewModel,
    providerId: Long
) {
    emitAll(viewModel.loadGuideChannelsByOrderedIds(ids, providerId))
}
