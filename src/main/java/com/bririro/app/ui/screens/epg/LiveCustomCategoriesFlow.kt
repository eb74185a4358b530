/*
 * Emits the model's live custom categories for the given providers into a collector.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.ContentType

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class LiveCustomCategoriesFlow(
    private val model: EpgViewModel
) {
    /**
     * providerIds must be a List of provider ids; the element type goes unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(collector: FlowCollector<Any?>, providerIds: Any?) {
        collector.emitAll(
            model.getCustomCategories(providerIds as List<Long>, ContentType.LIVE)
        )
    }
}
