/*
 * Picks one audio-video offset by priority and bundles it with all its inputs into a snapshot.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine

internal fun combineAudioVideoOffsets(
    globalOffsetMs: Int,
    channelOverrideMs: Int?,
    previewOffsetMs: Int?,
    enabled: Boolean,
    engine: PlayerEngine
): AudioVideoOffsetSnapshot {
    // Preview beats channel override, which beats global, then the result is clamped; e.g. preview
    // null and override 2500 gives 2000.
    val effectiveOffsetMs = (previewOffsetMs ?: channelOverrideMs ?: globalOffsetMs).coerceIn(-2000, 2000)
    return AudioVideoOffsetSnapshot(
        globalOffsetMs = globalOffsetMs,
        channelOverrideMs = channelOverrideMs,
        previewOffsetMs = previewOffsetMs,
        effectiveOffsetMs = effectiveOffsetMs,
        engine = engine,
        enabled = enabled
    )
}
