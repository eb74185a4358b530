/*
 * Renders one movie cell of a lazy grid as a 2:3 MovieCard and decides what clicks do from reorder
 * mode, lock state and drag state. In reorder mode a click toggles the shared draggingMovie
 * holder; otherwise it goes to the protected or normal handler. A long click opens the dialog only
 * outside reorder mode.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.bririro.app.ui.components.MovieCard
import com.bririro.domain.model.Movie

@Composable
internal fun LazyGridItemScope.MoviesVodItemContent(
    items: List<Movie>,
    index: Int,
    isMovieLocked: (Movie) -> Boolean,
    uiState: MoviesUiState,
    onProtectedMovieClick: (Movie) -> Unit,
    onMovieClick: (Movie) -> Unit,
    onShowDialog: (Movie) -> Unit,
    draggingMovie: MutableState<Movie?>,
    showSearchBar: MutableState<Boolean>,
    initialGridMovieId: Long?,
    initialFocusRequester: FocusRequester
) {
    // The caller must pass an index within items, or this lookup throws.
    val movie = items[index]
    val isMovieLocked = isMovieLocked(movie)
    // All cells share draggingMovie, so setting it to another movie clears this card's dragging
    // state on recomposition.
    val isDragging = draggingMovie.value == movie
    val isInReorderMode = uiState.isReorderMode

    // uiState is a key, so the lambda is rebuilt when reorder mode flips and never reads a stale
    // mode.
    val onClick = remember(uiState, isDragging, movie, isMovieLocked, onProtectedMovieClick, onMovieClick) {
        {
            if (uiState.isReorderMode) {
                // In reorder mode a click picks up or drops the movie being dragged
                draggingMovie.value = if (isDragging) null else movie
            } else if (isMovieLocked) {
                onProtectedMovieClick(movie)
            } else {
                onMovieClick(movie)
            }
        }
    }
    val onLongClick = remember(uiState, onShowDialog, movie) {
        {
            if (!uiState.isReorderMode) {
                onShowDialog(movie)
            }
        }
    }

    MovieCard(
        movie = movie,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .then(
                if (!showSearchBar.value && movie.id == initialGridMovieId) {
                    // Focus is attached only to the card whose id matches initialGridMovieId, and
                    // only while the search bar is hidden.
                    Modifier.focusRequester(initialFocusRequester)
                } else Modifier
            ),
        onLongClick = onLongClick,
        isLocked = isMovieLocked,
        isReorderMode = isInReorderMode,
        isDragging = isDragging,
    )
}
