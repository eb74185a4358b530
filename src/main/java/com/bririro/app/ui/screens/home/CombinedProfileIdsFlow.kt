/*
 * Derives the provider ids in use from each HomeUiState emission. For a combined live source these
 * are the provider ids of the enabled combined-profile members; otherwise it is the single
 * provider's id.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.CombinedM3uProfileMember
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CombinedProfileIdsFlow(
    private val source: Flow<HomeUiState>
) : Flow<List<Long>> {
    override suspend fun collect(collector: FlowCollector<List<Long>>) {
        source.collect { state ->
            val value = if (state.isCombinedLiveSource) {
                state.currentCombinedProfileMembers
                    .filter(CombinedM3uProfileMember::enabled)
                    .map(CombinedM3uProfileMember::providerId)
            } else {
                // A null provider still emits, as an empty list.
                state.provider?.let { listOf(it.id) } ?: emptyList()
            }
            // Emits on every state emission, even when the ids are unchanged.
            collector.emit(value)
        }
    }
}
