/*
 * Merges several entity flows into one stream of now-playing programs keyed by channel id,
 * rebuilding the map from the latest list of every source on each change.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.domain.model.Program

/** Combines multiple Flow<List<ProgramBrowseEntity>> and maps to Map<channelId, Program?>. */
class NowPlayingCombinedFlow(
    private val flows: Array<kotlinx.coroutines.flow.Flow<List<ProgramBrowseEntity>>>,
    private val repository: EpgRepositoryImpl,
    private val channelIds: List<String>
) : kotlinx.coroutines.flow.Flow<Map<String, Program?>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, Program?>>) {
        // combine waits until every source has emitted once, then re-runs whenever any source
        // emits, using the latest list from each.
        kotlinx.coroutines.flow.combine(*flows) { current ->
            val allEntities = current.flatMap { it.toList() }
            // Lists are concatenated in array order before mapping.
            repository.mapNowPlayingByChannel(channelIds, allEntities)
        }.collect(collector)
    }
}
