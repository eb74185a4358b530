/*
 * Binds one search tab to the tab-selection callback as a no-argument action.
 */
package com.bririro.app.ui.screens.search

internal class SelectSearchTabAction(
    private val onTabSelected: (SearchTab) -> Unit,
    private val tab: SearchTab
) : () -> Unit {
    override fun invoke() = onTabSelected(tab)
}
