package com.bririro.app.ui.screens.movies

import androidx.compose.runtime.MutableState
import com.bririro.domain.model.Movie

private class MoviesVodContentMovieClick(
    private val uiState: MoviesUiState,
    private val isDraggingThis: Boolean,
    private val movie: Movie,
    private val isLocked: Boolean,
    private val onProtectedMovieClick: (Movie) -> Unit,
    private val onMovieClick: (Movie) -> Unit,
    private val draggingMovie: MutableState<Movie?>
) : (() -> Unit) {
    override fun invoke() {
        if (uiState.isReorderMode) {
            // In reorder mode a click picks this movie up for dragging, or drops it if it is already held.
            draggingMovie.value =
                if (isDraggingThis) {
                    null
                } else {
                    movie
                }
        } else if (isLocked) {
            onProtectedMovieClick(movie)
        } else {
            onMovieClick(movie)
        }
    }
}
