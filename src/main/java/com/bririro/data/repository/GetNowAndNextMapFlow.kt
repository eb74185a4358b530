/*
 * Wraps a flow of program-row lists so that each collect subscribes upstream through a
 * GetNowAndNextMapCollector, which turns every list into a (current, next) pair.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GetNowAndNextMapFlow(
    private val upstream: Flow<List<ProgramBrowseEntity>>,
    private val now: Long
) : Flow<Pair<Program?, Program?>> {
    override suspend fun collect(collector: FlowCollector<Pair<Program?, Program?>>) {
        upstream.collect(GetNowAndNextMapCollector(collector, now))
    }
}
