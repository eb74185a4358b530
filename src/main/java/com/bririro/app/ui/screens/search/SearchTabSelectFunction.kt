/*
 * Forwards each tab selection to the view model's onTabSelected.
 */
package com.bririro.app.ui.screens.search

internal class SearchTabSelectFunction(
    private val receiver: SearchViewModel
) : (SearchTab) -> Unit {
    override fun invoke(tab: SearchTab) = receiver.onTabSelected(tab)
}
