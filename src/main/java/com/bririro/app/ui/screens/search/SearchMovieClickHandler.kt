/*
 * Routes a movie click. When pinRequired is true, it stores the movie as pending and shows the PIN
 * dialog instead of calling onMovieClick; otherwise it calls onMovieClick at once.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.runtime.MutableState
import com.bririro.domain.model.Movie

internal class SearchMovieClickHandler(
    private val onMovieClick: (Movie) -> Unit,
    private val pendingMovie: MutableState<Movie?>,
    private val showPinDialog: MutableState<Boolean>
) : (Movie, Boolean) -> Unit {
    override fun invoke(movie: Movie, pinRequired: Boolean) {
        if (pinRequired) {
            pendingMovie.value = movie
            showPinDialog.value = true
        } else {
            onMovieClick(movie)
        }
    }
}
