/*
 * Forwards every value of the engine's error flow, nulls included, into the receiving collector,
 * suspending until that flow completes.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerError
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<PlayerError?>.emitEngineErrors(engine: PlayerEngine) {
    emitAll(engine.error)
}
