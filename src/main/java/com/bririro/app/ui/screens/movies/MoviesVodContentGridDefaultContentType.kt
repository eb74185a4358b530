/*
 * Gives every search-match grid cell the same null content type, so all cells count as one kind.
 */
package com.bririro.app.ui.screens.movies

internal object MoviesVodContentGridDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every grid item, whatever value is passed in.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
