/*
 * Re-emits every isPlaying value from the engine into the receiving collector until that flow
 * ends.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<Boolean>.emitIsPlaying(engine: PlayerEngine) = emitAll(engine.isPlaying)
