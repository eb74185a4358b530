/*
 * Re-emits every PlayerStats value from the engine's playerStats flow into the receiving collector
 * until that flow ends.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerStats
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<PlayerStats>.emitPlayerStats(engine: PlayerEngine) = emitAll(engine.playerStats)
