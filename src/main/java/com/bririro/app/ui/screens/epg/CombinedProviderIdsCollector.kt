/*
 * Forwards each member list downstream as the provider ids of its enabled members, in list order;
 * an empty or all-disabled list still emits an empty list.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.CombinedM3uProfileMember

private class CombinedProviderIdsCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<Long>>
) : kotlinx.coroutines.flow.FlowCollector<List<CombinedM3uProfileMember>> {
    override suspend fun emit(value: List<CombinedM3uProfileMember>) {
        downstream.emit(
            value
                .filter { it.enabled }
                .map { it.providerId }
        )
    }
}
