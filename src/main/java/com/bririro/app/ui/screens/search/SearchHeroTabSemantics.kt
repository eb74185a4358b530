/*
 * Sets tab accessibility semantics. The selected flag is always written as true or false, and the
 * state label is added only for the tab equal to selectedTab.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription

internal class SearchHeroTabSemantics(
    private val tab: SearchTab,
    private val selectedTab: SearchTab,
    private val selectedStateLabel: String
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.selected = tab == selectedTab
        if (tab == selectedTab) semantics.stateDescription = selectedStateLabel
    }
}
