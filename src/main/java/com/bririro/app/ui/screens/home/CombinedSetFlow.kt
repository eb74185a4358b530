/*
 * Unions several Set<Long> flows into one set flow, recomputed whenever any source emits.
 */
package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class CombinedSetFlow(
    private val flows: Array<Flow<Set<Long>>>
) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        // Emits once every flow has a value; for example, {1,2} and {2,3} give {1,2,3}.
        combine(*flows) { values ->
            values.flatMap { it.asIterable() }.toSet()
        }.collect(collector)
    }
}
