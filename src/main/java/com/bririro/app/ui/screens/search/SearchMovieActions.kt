/*
 * Opens the actions dialog for a movie by writing shared Compose state. It clears channel and
 * series so that only the movie is the target, copies the movie's favorite flag and then raises
 * the dialog flag.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.runtime.MutableState
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series

internal class SearchMovieActions(
    private val actionsChannel: MutableState<Channel?>,
    private val actionsMovie: MutableState<Movie?>,
    private val actionsSeries: MutableState<Series?>,
    private val actionsIsFavorite: MutableState<Boolean>,
    private val showActionsDialog: MutableState<Boolean>
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        actionsChannel.value = null
        actionsMovie.value = movie
        actionsSeries.value = null
        actionsIsFavorite.value = movie.isFavorite
        showActionsDialog.value = true
    }
}
