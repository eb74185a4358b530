/*
 * Content-type function that returns null for every movie row, whatever it holds.
 */
package com.bririro.app.ui.screens.search

import com.bririro.domain.model.Movie

internal object SearchMovieNullContentType : (List<Movie>) -> Nothing? {

    override operator fun invoke(item: List<Movie>): Nothing? = null
}
