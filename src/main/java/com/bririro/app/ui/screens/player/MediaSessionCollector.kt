/*
 * For each emitted engine and flag pair, enables or disables that engine's media session according
 * to the flag.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

private object MediaSessionCollector : FlowCollector<Pair<PlayerEngine, Boolean>> {
    override suspend fun emit(value: Pair<PlayerEngine, Boolean>) {
        value.first.setMediaSessionEnabled(value.second)
    }
}
