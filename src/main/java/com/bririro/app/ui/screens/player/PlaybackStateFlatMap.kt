/*
 * Re-emits every playback state from the engine's playbackState flow into the receiving collector
 * until that flow ends.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlaybackState
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<PlaybackState>.emitPlaybackState(engine: PlayerEngine) = emitAll(engine.playbackState)
