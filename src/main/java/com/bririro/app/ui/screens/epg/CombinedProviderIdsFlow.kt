/*
 * Maps each upstream member list to the provider ids of its enabled members, in the same order,
 * with one emission per list; each collect call collects upstream again.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.CombinedM3uProfileMember

internal class CombinedProviderIdsFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<List<CombinedM3uProfileMember>>
) : kotlinx.coroutines.flow.Flow<List<Long>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Long>>) {
        upstream.collect { members ->
            collector.emit(
                members
                    .filter { it.enabled }
                    .map { it.providerId }
            )
        }
    }
}
