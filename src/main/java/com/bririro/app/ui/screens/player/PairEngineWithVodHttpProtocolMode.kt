/*
 * Builds the engine-first pair VodHttpProtocolModeSink reads, although the arguments arrive mode
 * first and engine second.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.VodHttpProtocolMode
import com.bririro.player.PlayerEngine

fun pairEngineWithVodHttpProtocolMode(
    mode: VodHttpProtocolMode,
    engine: PlayerEngine
): Pair<PlayerEngine, VodHttpProtocolMode> {
    return engine to mode
}
