/*
 * Clears the preview offset to null on every emission; the emitted channel ID itself is ignored.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class AudioVideoOffsetPreviewResetCollector(private val viewModel: PlayerViewModel) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) = viewModel.run { audioVideoOffsetPreviewMs.value = null }
}
