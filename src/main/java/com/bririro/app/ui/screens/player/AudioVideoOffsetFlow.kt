/*
 * Streams the channel's stored offset override from the view model's preferences repository, or
 * emits a single null when there is no channel ID.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Int?>.emitAudioVideoOffsets(
    viewModel: PlayerViewModel,
    channelId: Long?
) {
    emitAll(
        channelId?.let(viewModel.preferencesRepository::observeAudioVideoOffsetForChannel)
            ?: flowOf(null)
    )
}
