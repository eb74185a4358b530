/*
 * Forwards each playing-state emission unchanged to the view model's
 * synchronizeStalkerPlaybackFetchDeferral, without filtering or deduplicating it.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class StalkerPlaybackFetchDeferralSink(
    private val viewModel: PlayerViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(isPlaying: Boolean) {
        viewModel.synchronizeStalkerPlaybackFetchDeferral(isPlaying)
    }
}
