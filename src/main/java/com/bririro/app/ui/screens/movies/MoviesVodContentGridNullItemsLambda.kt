package com.bririro.app.ui.screens.movies

internal object MoviesVodContentGridNullItemsLambda : (Any?) -> Any? {
    /**
     * Returns null for every grid item, whatever value is passed in.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
