/*
 * Converts each now-playing row to a domain Program and passes it downstream; a null row is
 * forwarded as null.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.FlowCollector

internal class GetNowPlayingMapCollector(
    private val downstream: FlowCollector<Program?>
) : FlowCollector<ProgramBrowseEntity?> {
    override suspend fun emit(value: ProgramBrowseEntity?) {
        downstream.emit(value?.toDomain())
    }
}
