package com.bririro.app.ui.screens.movies

private object MoviesVodContentGridNullItemsLambda : (Any?) -> Any? {
    /**
     * Returns null for every grid item, whatever value is passed in.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
