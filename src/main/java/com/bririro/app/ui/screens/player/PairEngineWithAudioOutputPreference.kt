/*
 * Builds the engine-first pair that AudioOutputPreferenceSink expects, although the arguments
 * arrive preference first and engine second.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.AudioOutputPreference
import com.bririro.player.PlayerEngine

fun pairEngineWithAudioOutputPreference(
    preference: AudioOutputPreference,
    engine: PlayerEngine
): Pair<PlayerEngine, AudioOutputPreference> {
    return engine to preference
}
