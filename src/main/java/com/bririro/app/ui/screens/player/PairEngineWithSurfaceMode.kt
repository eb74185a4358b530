/*
 * Builds the engine-first pair PreferredSurfaceModeSink destructures, reversing the
 * mode-then-engine argument order.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.player.PlayerEngine

fun pairEngineWithSurfaceMode(
    mode: PlayerSurfaceMode,
    engine: PlayerEngine
): Pair<PlayerEngine, PlayerSurfaceMode> {
    return engine to mode
}
