/*
 * Builds the engine-first pair CompatibilityMemorySink expects, reversing the flag-then-engine
 * argument order.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine

fun pairEngineWithCompatibilityMemory(
    compatibilityMemoryEnabled: Boolean,
    engine: PlayerEngine
): Pair<PlayerEngine, Boolean> {
    return engine to compatibilityMemoryEnabled
}
