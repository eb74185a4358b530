package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class PlayerViewModel18FlatMapLatest1 {
    suspend operator fun invoke(collector: FlowCollector<Any?>, engine: PlayerEngine) {
        val timeshiftState = engine.timeshiftState
        // Suspends here, relaying this engine's timeshift states until that flow ends or
        // collection is cancelled.
        collector.emitAll(timeshiftState)
    }
}
