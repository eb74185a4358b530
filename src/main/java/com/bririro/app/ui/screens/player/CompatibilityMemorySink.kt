/*
 * Collects engine and flag pairs and sets the paired engine's compatibility memory switch to each
 * flag, so the latest emission wins.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

internal object CompatibilityMemorySink : FlowCollector<Pair<PlayerEngine, Boolean>> {
    override suspend fun emit(value: Pair<PlayerEngine, Boolean>) {
        value.first.compatibilityMemoryEnabled = value.second
    }
}
