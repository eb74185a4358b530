/*
 * Takes every playback state of the current engine and acts on it through PlayerViewModel. It
 * writes the state into the diagnostics, handles the end of playback and runs the ready side
 * effects. The ready side effects run only when the version armed by the view model's prepare
 * matches the current request, so a READY from an older request does nothing. For live content
 * they record the channel as recent and reset a stored channel's error count. For other content
 * they start the thumbnail preload.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.ContentType
import com.bririro.player.PlaybackState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PlaybackStateCollector<T>(private val viewModel: PlayerViewModel) : FlowCollector<PlaybackState> {
    override suspend fun emit(state: PlaybackState) {
        // Underscores become spaces in the text shown by the diagnostics overlay.
        viewModel._playerDiagnostics.update { current ->
            current.copy(playbackState = state.name.replace('_', ' '))
        }
        // Runs once per transition into ENDED; repeated ENDED emissions are skipped.
        if (state == PlaybackState.ENDED && viewModel.lastObservedPlaybackState != PlaybackState.ENDED) {
            handlePlaybackEnded(viewModel)
        }
        // Must be set after the ENDED check, or the transition test would compare a state with
        // itself.
        viewModel.lastObservedPlaybackState = state
        if (state == PlaybackState.READY) {
            // Ready side effects only run for the prepare request they were armed for.
            val readyVersion = viewModel.readySideEffectsRequestVersion
            val requestVersion = viewModel.prepareRequestVersion
            // A null ready version means nothing is armed, so no side effects run.
            if (readyVersion != null && readyVersion == requestVersion) {
                viewModel.zapBufferWatchdogJob?.cancel()
                dismissRecoveredNoticeIfPresent(viewModel)
                if (viewModel.currentContentType != ContentType.LIVE) {
                    startThumbnailPreload(viewModel)
                } else {
                    recordActiveLivePlayback(viewModel)
                    // Only a channel with a stored row (a positive id) and at least one error has
                    // its count reset, and the result is only logged.
                    viewModel.currentChannelFlow.value
                        ?.let { sanitizedForPlayer(it) }
                        ?.let { channel ->
                            if (channel.errorCount > 0) {
                                viewModel.logRepositoryFailure(
                                    "Reset channel error count",
                                    viewModel.channelRepository.resetChannelErrorCount(channel.id)
                                )
                            }
                        }
                }
            }
        }
    }
}
