/*
 * Bundles a seed and a preferred index into one unchanged pair.
 */
package com.bririro.app.ui.screens.epg

internal fun guideSelectionState(
    seed: GuideSelectionSeed,
    preferredIndex: Int
): Pair<GuideSelectionSeed, Int> = seed to preferredIndex
