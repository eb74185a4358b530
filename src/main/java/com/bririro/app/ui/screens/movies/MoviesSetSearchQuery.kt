/*
 * Exposes MoviesViewModel.setSearchQuery as a (String) -> Unit function value, passing the query
 * unchanged.
 */
package com.bririro.app.ui.screens.movies

internal class MoviesSetSearchQuery(
    private val receiver: MoviesViewModel
) : (String) -> Unit {
    override fun invoke(query: String) = receiver.setSearchQuery(query)
}
