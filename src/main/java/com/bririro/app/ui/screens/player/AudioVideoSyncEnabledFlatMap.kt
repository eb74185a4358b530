/*
 * Relays an engine's audio-video sync setting as an untyped flow, which the player rebuilds for
 * each new engine and maps to a Boolean.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class AudioVideoSyncEnabledFlatMap {
    /**
     * Relays every audio-video sync value from this engine until that flow ends or collection is
     * cancelled.
     */
    suspend operator fun invoke(collector: FlowCollector<Any?>, engine: PlayerEngine) {
        collector.emitAll(engine.audioVideoSyncEnabled)
    }
}
