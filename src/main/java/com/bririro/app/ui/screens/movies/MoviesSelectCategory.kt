/*
 * Forwards a category name, null included, to MoviesViewModel.selectCategory as a function value.
 */
package com.bririro.app.ui.screens.movies

internal class MoviesSelectCategory(
    private val receiver: MoviesViewModel
) : (String?) -> Unit {
    override fun invoke(category: String?) = receiver.selectCategory(category)
}
