/*
 * Exposes MoviesViewModel.showCategoryOptions as a (String) -> Unit function value for a given
 * category name.
 */
package com.bririro.app.ui.screens.movies

internal class MoviesShowCategoryOptions(
    private val receiver: MoviesViewModel
) : (String) -> Unit {
    override fun invoke(category: String) = receiver.showCategoryOptions(category)
}
