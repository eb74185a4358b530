/*
 * Copies the decoder, audio path, surface and stall fields from each stats sample into the view
 * model's diagnostics state, then tracks sustained low bandwidth during live playback. The streak
 * counter and the notice flag sit in Ref holders owned by the caller, so their values persist
 * across emissions and are shared with whoever else holds those Refs.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.ContentType
import com.bririro.player.PlayerStats
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PlayerStatsCollector(
    private val viewModel: PlayerViewModel,
    private val consecutiveLowBandwidthSeconds: Ref.IntRef,
    private val noticeShown: Ref.BooleanRef
) : FlowCollector<PlayerStats> {
    override suspend fun emit(stats: PlayerStats) {
        viewModel._playerDiagnostics.update { current ->
            current.copy(
                videoDecoderName = stats.videoDecoderName,
                audioDecoderName = stats.audioDecoderName,
                ffmpegAvailable = stats.ffmpegAvailable,
                ffmpegVersion = stats.ffmpegVersion,
                audioOutputPath = stats.audioOutputPath,
                compatibilityDecisionSource = stats.compatibilityDecisionSource,
                activeDecoderPolicy = stats.activeDecoderPolicy,
                renderSurfaceType = stats.renderSurfaceType,
                videoStallCount = stats.videoStallCount,
                lastVideoFrameAgoMs = stats.lastVideoFrameAgoMs
            )
        }
        // While live playback runs, a sustained low bandwidth estimate shows a single notice
        if (viewModel.playerEngine.isPlaying.value && viewModel.currentContentType == ContentType.LIVE) {
            // Zero counts as not low, so it resets the streak just like any estimate of 500000 or
            // more.
            if (stats.bandwidthEstimate in 1L..499_999L) {
                consecutiveLowBandwidthSeconds.element++
            } else {
                consecutiveLowBandwidthSeconds.element = 0
                noticeShown.element = false
            }
            // Thirty consecutive low samples show the notice once. For example, 29 low samples
            // followed by one of 600000 reset the count to zero and re-arm the notice.
            if (consecutiveLowBandwidthSeconds.element >= 30 && !noticeShown.element) {
                noticeShown.element = true
                viewModel.showPlayerNotice(
                    message = "Network speed is low — stream quality reduced",
                    recoveryType = PlayerRecoveryType.NETWORK
                )
            }
        } else {
            // Pausing or leaving live content clears the streak and re-arms the notice, so a later
            // low spell can show it again.
            consecutiveLowBandwidthSeconds.element = 0
            noticeShown.element = false
        }
    }
}
