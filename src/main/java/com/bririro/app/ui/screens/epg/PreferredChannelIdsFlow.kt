/*
 * Maps each upstream favourites list to its content ids sorted by position, one emission per
 * upstream list. The sort is stable, so equal positions keep upstream order, and an empty list
 * gives an empty id list.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Favorite
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferredChannelIdsFlow(
    private val upstream: Flow<List<Favorite>>,
) : Flow<List<Long>> {
    override suspend fun collect(collector: FlowCollector<List<Long>>) {
        upstream.collect { favorites ->
            val orderedIds = favorites
                .sortedBy(Favorite::position)
                .map(Favorite::contentId)
            collector.emit(orderedIds)
        }
    }
}
