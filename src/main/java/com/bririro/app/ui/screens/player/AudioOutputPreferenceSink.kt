/*
 * Collects engine and audio output preference pairs and writes each preference onto its paired
 * engine, so the latest emission wins.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.AudioOutputPreference
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

internal object AudioOutputPreferenceSink : FlowCollector<Pair<PlayerEngine, AudioOutputPreference>> {
    override suspend fun emit(value: Pair<PlayerEngine, AudioOutputPreference>) {
        value.first.audioOutputPreference = value.second
    }
}
