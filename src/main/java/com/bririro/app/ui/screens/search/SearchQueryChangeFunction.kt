/*
 * Forwards each query text change to the view model's onQueryChange.
 */
package com.bririro.app.ui.screens.search

internal class SearchQueryChangeFunction(
    private val receiver: SearchViewModel
) : (String) -> Unit {
    override fun invoke(query: String) = receiver.onQueryChange(query)
}
