/*
 * Wraps MoviesViewModel.setSelectedLibrarySortBy in a (LibrarySortBy) -> Unit object, so callers
 * can change the sort order by holding only this function value.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.LibrarySortBy

internal class MoviesSetSelectedLibrarySortBy(
    private val receiver: MoviesViewModel
) : (LibrarySortBy) -> Unit {
    override fun invoke(sortBy: LibrarySortBy) = receiver.setSelectedLibrarySortBy(sortBy)
}
