/*
 * Renders one movie cell of a lazy grid as a MovieCard in a 16:24 aspect ratio, looking up the
 * movie by index in items. What a click does depends on reorder mode: in reorder mode it toggles
 * which movie the shared draggingMovie state holds, otherwise a locked movie goes to
 * onProtectedMovieClick and an unlocked one to onMovieClick. Long clicks open the dialog only
 * outside reorder mode. While the search bar is hidden, the card whose id equals
 * initialGridMovieId gets the initial FocusRequester.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.bririro.app.ui.components.MovieCard
import com.bririro.domain.model.Movie

class MoviesVodClassicGridItem(
    private val items: List<Movie>,
    private val isMovieLocked: (Movie) -> Boolean,
    private val uiState: MoviesUiState,
    private val initialGridMovieId: Long?,
    private val initialFocusRequester: FocusRequester,
    private val onProtectedMovieClick: (Movie) -> Unit,
    private val onMovieClick: (Movie) -> Unit,
    private val onShowDialog: (Movie) -> Unit,
    private val draggingMovie: MutableState<Movie?>,
    private val showSearchBar: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // index must lie within items; an index past the end throws IndexOutOfBoundsException.
        val movie = items[index]
        val isLocked = isMovieLocked(movie)
        val isReorderMode = uiState.isReorderMode
        // Compared with ==, so Movie equality decides which card shows as dragged; a null
        // draggingMovie marks none.
        val isDragging = draggingMovie.value == movie

        // aspectRatio で縦幅を決定させる
        MovieCard(
            movie = movie,
            onClick = {
                if (uiState.isReorderMode) {
                    // Clicking the held movie again releases it, and clicking any other movie
                    // makes that one the held movie, e.g. A held and B clicked leaves B held.
                    draggingMovie.value = if (isDragging) null else movie
                } else {
                    if (isLocked) {
                        onProtectedMovieClick(movie)
                    } else {
                        onMovieClick(movie)
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 24f) // VOD用 2:3
                .then(
                    if (!showSearchBar.value && movie.id == initialGridMovieId) {
                        // Only the matching card gets the requester, and only while showSearchBar
                        // is false; every other card gets the empty Modifier.
                        Modifier.focusRequester(initialFocusRequester)
                    } else Modifier
                ),
            onLongClick = { if (!uiState.isReorderMode) onShowDialog(movie) },
            isLocked = isLocked,
            isReorderMode = isReorderMode,
            isDragging = isDragging
        )
    }
}
