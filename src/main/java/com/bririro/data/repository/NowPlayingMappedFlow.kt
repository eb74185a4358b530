/*
 * Turns a single entity flow into a stream of now-playing maps, running the repository's mapping
 * on each emitted list for the channel ids fixed at construction.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.domain.model.Program

/** Maps entity flow to Map<channelId, Program?>. */
class NowPlayingMappedFlow(
    private val flow: kotlinx.coroutines.flow.Flow<List<ProgramBrowseEntity>>,
    private val repository: EpgRepositoryImpl,
    private val channelIds: List<String>
) : kotlinx.coroutines.flow.Flow<Map<String, Program?>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, Program?>>) {
        // Emits one map per source list, in order.
        flow.collect { entities ->
            collector.emit(repository.mapNowPlayingByChannel(channelIds, entities))
        }
    }
}
