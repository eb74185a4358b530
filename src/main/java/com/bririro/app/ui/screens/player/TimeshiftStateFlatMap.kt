package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class TimeshiftStateFlatMap {
    suspend operator fun invoke(collector: FlowCollector<Any?>, engine: PlayerEngine) {
        // Suspends here, relaying this engine's timeshift states until that flow ends or
        // collection is cancelled.
        collector.emitAll(engine.timeshiftState)
    }
}
