/*
 * Draws one category row of the movie list for a lazy list index. The code looks up the category
 * entry at that index and resolves its Category by name. It builds a remembered "see all" handler
 * from the lock flag, the category, both category callbacks and the name. Each movie card in the
 * row gets remembered click and long-click handlers, and only the fallback movie's card is tied to
 * the initial focus requester.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.bririro.app.ui.components.CategoryRow
import com.bririro.app.ui.components.MovieCard
import com.bririro.domain.model.Category
import com.bririro.domain.model.Movie

/**
 * Holds the row data and callbacks, so the list passes only an index to invoke.
 */
internal class MoviesVodContentCategoryItem(
    private val items: List<Map.Entry<String, List<Movie>>>,
    private val categoryByName: Map<String, Category>,
    private val isCategoryLocked: (Category) -> Boolean,
    private val openProtectedCategory: (Category) -> Unit,
    private val onSelectCategory: (String) -> Unit,
    private val isMovieLocked: (Movie) -> Boolean,
    private val fallbackMovieId: Long?,
    private val initialFocusRequester: FocusRequester,
    private val onProtectedMovieClick: (Movie) -> Unit,
    private val onMovieClick: (Movie) -> Unit,
    private val onShowDialog: (Movie) -> Unit
) {
    @Composable
    operator fun invoke(
        lazyListItemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        val entry = items[index]
        val categoryName = entry.key
        val movies = entry.value
        val category = categoryByName[categoryName]
        // A name missing from categoryByName gives a null category, so the row counts as unlocked
        // and opens without a PIN.
        val isLocked = category?.let(isCategoryLocked) ?: false
        // The handler is rebuilt whenever any key changes, so a row whose lock state flips uses
        // the right path.
        val onCategoryClick = remember(isLocked, category, openProtectedCategory, onSelectCategory, categoryName) {
            MoviesVodContentCategoryClick(
                isLocked,
                category,
                openProtectedCategory,
                onSelectCategory,
                categoryName
            )
        }
        // Unkeyed remember keeps this same id-based key function across recompositions.
        val movieKey = remember { movieRowKey }
        CategoryRow(
            title = categoryName,
            items = movies,
            onSeeAll = onCategoryClick,
            key = movieKey
        ) { movie ->
            val isMovieLocked = isMovieLocked(movie)
            val movieId = movie.id
            // Only the fallback movie's card takes the initial focus.
            val focusModifier = if (fallbackMovieId != null && movieId == fallbackMovieId) {
                Modifier.focusRequester(initialFocusRequester)
            } else {
                Modifier
            }
            // The handler is keyed on the lock flag, so a movie that becomes locked goes to
            // onProtectedMovieClick from the next composition.
            val onClick = remember(isMovieLocked, onProtectedMovieClick, movie, onMovieClick) {
                movieClickHandler(
                    isMovieLocked,
                    onProtectedMovieClick,
                    movie,
                    onMovieClick
                )
            }
            val onLongClick = remember(onShowDialog, movie) {
                showDialogHandler(onShowDialog, movie)
            }
            MovieCard(
                movie,
                onClick,
                focusModifier,
                onLongClick,
                isMovieLocked
            )
        }
    }
}

/** The row's item key: the movie's id. */
private val movieRowKey: (Movie) -> Any = { it.id }

/** Opens [movie], through the PIN when it is locked. */
private fun movieClickHandler(
    isMovieLocked: Boolean,
    onProtectedMovieClick: (Movie) -> Unit,
    movie: Movie,
    onMovieClick: (Movie) -> Unit
): () -> Unit = { if (isMovieLocked) onProtectedMovieClick(movie) else onMovieClick(movie) }

/**
 * A long click passes this card's own movie to onShowDialog.
 */
private fun showDialogHandler(onShowDialog: (Movie) -> Unit, movie: Movie): () -> Unit = { onShowDialog(movie) }
