/*
 * Builds a pair with the engine first and the receiver flag second.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine

private fun Boolean.pairEngineWithFlag(engine: PlayerEngine): Pair<PlayerEngine, Boolean> = engine to this
