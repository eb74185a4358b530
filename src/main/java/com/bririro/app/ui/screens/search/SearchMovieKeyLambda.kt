/*
 * Maps a lazy list index to a key by applying key to the movie row at that index.
 */
package com.bririro.app.ui.screens.search

import com.bririro.domain.model.Movie

internal class SearchMovieKeyLambda(
    private val key: (List<Movie>) -> Any,
    private val items: List<List<Movie>>
) : ((Int) -> Any) {

    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
