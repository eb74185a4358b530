/*
 * Decides whether a movie is locked by passing its category ID, adult flag and user-protection
 * flag, together with the search UI state, to isLocked.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.runtime.State
import com.bririro.domain.model.Movie

internal class MovieLockFilter(private val uiState: State<SearchUiState>) : (Movie) -> Boolean {
    override fun invoke(movie: Movie): Boolean =
        isLocked(uiState, movie.categoryId, movie.isAdult, movie.isUserProtected)
}
