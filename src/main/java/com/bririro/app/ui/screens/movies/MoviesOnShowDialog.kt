/*
 * Wraps MoviesViewModel.onShowDialog as a (Movie) -> Unit function value that forwards each movie.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.Movie

internal class MoviesOnShowDialog(
    private val receiver: MoviesViewModel
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) = receiver.onShowDialog(movie)
}
