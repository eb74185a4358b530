/*
 * Adapts a flow of nullable program rows into nullable Programs; each collect starts a new
 * upstream collection wrapped in a GetNowPlayingMapCollector.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GetNowPlayingMapFlow(
    private val upstream: Flow<ProgramBrowseEntity?>
) : Flow<Program?> {
    override suspend fun collect(collector: FlowCollector<Program?>) {
        upstream.collect(GetNowPlayingMapCollector(collector))
    }
}
