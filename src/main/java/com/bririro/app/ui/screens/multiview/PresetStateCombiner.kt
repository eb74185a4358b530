/*
 * Bundles three preset channel lists with a name and an enabled flag into the triple shape that
 * MultiViewUiStateUpdater collects.
 */
package com.bririro.app.ui.screens.multiview

internal class PresetStateCombiner {
    suspend operator fun invoke(
        first: List<Long?>,
        second: List<Long?>,
        third: List<Long?>,
        name: String?,
        enabled: Boolean,
    ): Triple<List<List<Long?>>, String?, Boolean> {
        return Triple(listOf(first, second, third), name, enabled)
    }
}
