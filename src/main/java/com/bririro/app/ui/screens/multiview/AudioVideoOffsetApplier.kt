/*
 * Collects a Unit signal and, on each emission, has the view model reapply audio-video offsets to
 * active engines.
 */
package com.bririro.app.ui.screens.multiview

import kotlinx.coroutines.flow.FlowCollector

internal class AudioVideoOffsetApplier(
    private val viewModel: MultiViewViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.applyAudioVideoOffsetsToActiveEngines()
    }
}
