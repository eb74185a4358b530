package com.bririro.app.ui.screens.epg

/**
 * A present preferredId wins over primaryId; the last argument records whether it was present.
 */
internal fun guideSelectionSeed(
    primaryId: Long,
    preferredId: Long?,
    anchorTime: Long,
    hasFavorites: Boolean,
    // Only forces a new emission; the value itself is not used.
    @Suppress("UNUSED_PARAMETER") revision: Int
): GuideSelectionSeed = GuideSelectionSeed(
    preferredId ?: primaryId,
    anchorTime,
    hasFavorites,
    preferredId != null
)
