/*
 * Maps a grid index to a content type by passing the movie at that index in items to the
 * contentType lambda.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.Movie

class MoviesVodClassicGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Movie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
