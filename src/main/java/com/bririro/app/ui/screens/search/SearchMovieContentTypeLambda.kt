/*
 * Maps a lazy list index to a content type by applying contentType to the movie row at that index.
 */
package com.bririro.app.ui.screens.search

import com.bririro.domain.model.Movie

internal class SearchMovieContentTypeLambda(
    private val contentType: (List<Movie>) -> Any?,
    private val items: List<List<Movie>>
) : ((Int) -> Any?) {

    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
