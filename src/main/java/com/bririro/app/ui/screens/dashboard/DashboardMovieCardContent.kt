/*
 * Renders one movie as a MovieCard whose click hands that same movie to the stored callback.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.runtime.Composable
import com.bririro.app.ui.components.MovieCard
import com.bririro.domain.model.Movie

internal class DashboardMovieCardContent(
    private val onMovieClick: (Movie) -> Unit
) {
    @Composable
    operator fun invoke(movie: Movie) {
        MovieCard(
            movie = movie,
            onClick = { onMovieClick(movie) }
        )
    }
}
