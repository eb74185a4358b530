/*
 * Gives every classic-grid movie cell one shared, null content type.
 */
package com.bririro.app.ui.screens.movies

/**
 * Ignores its argument and always returns null, whatever the item.
 */
object MoviesVodClassicGridDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
