/*
 * Joins the decoder-mode preference with the current engine, acting as the transform of a combine
 * over both.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.DecoderMode
import com.bririro.player.PlayerEngine

class PairEngineWithDecoderMode {
    suspend operator fun invoke(mode: DecoderMode, engine: PlayerEngine): Pair<PlayerEngine, DecoderMode> {
        // Engine comes first so the collector destructures it as (engine, mode).
        return engine to mode
    }
}
