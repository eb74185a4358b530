/*
 * Maps every entity list emitted by the source flow to domain programs, keeping element order and
 * emitting once per source list.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Program

/** Flow that maps entity list to domain list on each emission. */
class ProgramsForChannelFlow(
    private val flow: kotlinx.coroutines.flow.Flow<List<ProgramBrowseEntity>>
) : kotlinx.coroutines.flow.Flow<List<Program>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Program>>) {
        // Each collector starts its own collection of the source flow.
        flow.collect { entities ->
            collector.emit(entities.map { it.toDomain() })
        }
    }
}
