/*
 * Draws one row of the movie search grid for a lazy list index by passing that row to
 * SearchMovieGridRow. Its click handler gets the pending-movie and PIN dialog holders, and its
 * long-press handler gets the shared actions dialog holders, so that dialog state belongs to the
 * caller.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series

internal class SearchMovieItemContent(
    private val items: List<List<Movie>>,
    private val uiState: State<SearchUiState>,
    private val onMovieClick: (Movie) -> Unit,
    private val pendingMovie: MutableState<Movie?>,
    private val showPinDialog: MutableState<Boolean>,
    private val actionsChannel: MutableState<Channel?>,
    private val actionsMovie: MutableState<Movie?>,
    private val actionsSeries: MutableState<Series?>,
    private val actionsIsFavorite: MutableState<Boolean>,
    private val showActionsDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the lookup throws.
        val movieRow = items[index]
        SearchMovieGridRow(
            movieRow = movieRow,
            uiState = remember(uiState) { MovieLockFilter(uiState) },
            onMovieClick = remember(onMovieClick) {
                // Rebuilt only when onMovieClick changes; the pending-movie and dialog holders are
                // not keys.
                SearchMovieClickHandler(onMovieClick, pendingMovie, showPinDialog)
            },
            onMovieLongPress = remember {
                // A keyless remember builds this once per item slot, so it keeps the holders it
                // first captured.
                SearchMovieActions(
                    actionsChannel = actionsChannel,
                    actionsMovie = actionsMovie,
                    actionsSeries = actionsSeries,
                    actionsIsFavorite = actionsIsFavorite,
                    showActionsDialog = showActionsDialog
                )
            }
        )
    }
}
