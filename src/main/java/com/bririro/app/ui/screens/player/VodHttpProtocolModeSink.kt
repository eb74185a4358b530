/*
 * Collects engine and VOD HTTP protocol mode pairs and writes each mode onto its paired engine, so
 * later emissions overwrite earlier ones.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.VodHttpProtocolMode
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

internal object VodHttpProtocolModeSink : FlowCollector<Pair<PlayerEngine, VodHttpProtocolMode>> {
    override suspend fun emit(value: Pair<PlayerEngine, VodHttpProtocolMode>) {
        value.first.vodHttpProtocolMode = value.second
    }
}
