/*
 * The plain state types the player screen renders: PlayerViewModel produces them, and the dialogs
 * and overlays read them.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine

/** How the picture fills the screen; [modeName] is what the overlay shows. */
enum class AspectRatio(val modeName: String) { FIT("Fit"), FILL("Fill"), ZOOM("Zoom") }

/**
 * One reading of the offset inputs, kept together with the engine it applies to.
 */
class AudioVideoOffsetSnapshot(
    val globalOffsetMs: Int,
    val channelOverrideMs: Int?,
    val previewOffsetMs: Int?,
    val effectiveOffsetMs: Int,
    val engine: PlayerEngine,
    val enabled: Boolean
)

/**
 * The overlay shows the effective offset and steps from it. Preview and channel override are null
 * when unset.
 */
data class PlayerAudioVideoOffsetUiState(
    val globalOffsetMs: Int = 0,
    val channelOverrideMs: Int? = null,
    val previewOffsetMs: Int? = null,
    val effectiveOffsetMs: Int = 0
)

/**
 * The defaults describe an engine that has reported nothing yet, and lastVideoFrameAgoMs starts at
 * -1.
 */
data class PlayerDiagnosticsUiState(
    val effectiveOffsetMs: Int = 0,
    val playbackState: String = "IDLE",
    val videoDecoderName: String? = null,
    val audioDecoderName: String? = null,
    val ffmpegAvailable: Boolean = false,
    val ffmpegVersion: String? = null,
    val audioOutputPath: String = "",
    val compatibilityDecisionSource: String = "",
    val activeDecoderPolicy: String = "",
    val renderSurfaceType: String = "",
    val videoStallCount: Int = 0,
    val lastVideoFrameAgoMs: Long = -1L
)

enum class PlayerRecoveryType { NETWORK, SOURCE }

/**
 * applyTimeshiftState copies available and behindLiveMs from the engine's LiveTimeshiftState and
 * leaves enabled and depthMs unchanged.
 */
data class PlayerTimeshiftUiState(val enabled: Boolean = false, val depthMs: Int = 0, val available: Boolean = false, val behindLiveMs: Long = 0L)

/** The stop-playback timer: [minutes] chosen (0 = off), [remainingMs] left, [warning] in its last minute. */
data class SleepTimerUiState(val minutes: Int = 0, val remainingMs: Long = 0L, val warning: Boolean = false)

data class SeekPreviewState(val positionMs: Long = 0L, val active: Boolean = false)

data class AutoPlayCountdownUiState(val secondsLeft: Int, val nextTitle: String)

data class PlayerNoticeState(val message: String, val recoveryType: PlayerRecoveryType? = null, val actionLabel: String? = null)

data class ResumePromptState(val positionMs: Long)

/**
 * channelName is null while the digits match no channel.
 */
data class NumericChannelInputState(val digits: String, val channelName: String?)
