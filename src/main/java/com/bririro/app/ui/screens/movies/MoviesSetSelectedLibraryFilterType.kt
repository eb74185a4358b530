/*
 * Wraps MoviesViewModel.setSelectedLibraryFilterType in a (LibraryFilterType) -> Unit object, so
 * callers can change the library filter by holding only this function value.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.LibraryFilterType

internal class MoviesSetSelectedLibraryFilterType(
    private val receiver: MoviesViewModel
) : (LibraryFilterType) -> Unit {
    override fun invoke(filterType: LibraryFilterType) = receiver.setSelectedLibraryFilterType(filterType)
}
