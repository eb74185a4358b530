/*
 * Maps a grid index to its item key by passing the movie at that index in items to the key lambda.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.Movie

class MoviesVodClassicGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Movie>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
