/*
 * Unpacks a seed paired with a version number into a GuideSelectionRequest. It copies the seed's
 * category, anchor time, favorites and startup flags, and attaches the given custom category ids.
 */
package com.bririro.app.ui.screens.epg

internal fun buildGuideSelectionRequest(
    seedAndVersion: Pair<GuideSelectionSeed, Int>,
    customCategoryIds: Set<Long>
): GuideSelectionRequest {
    val (seed, version) = seedAndVersion
    return GuideSelectionRequest(
        requestedCategoryId = seed.requestedCategoryId,
        anchorTime = seed.anchorTime,
        favoritesOnly = seed.favoritesOnly,
        version = version,
        customCategoryIds = customCategoryIds,
        isStartupSelection = seed.isStartupSelection
    )
}
