/*
 * Exposes the view model's clearRecentQueries call as a no-argument callback.
 */
package com.bririro.app.ui.screens.search

internal class ClearRecentQueriesAction(private val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearRecentQueries()
}
