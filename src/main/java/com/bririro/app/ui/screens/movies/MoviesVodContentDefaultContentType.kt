/*
 * Gives every category row in the all-categories list the same null content type.
 */
package com.bririro.app.ui.screens.movies

/**
 * Returns null for every item, whatever value is passed in.
 */
internal object MoviesVodContentDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
