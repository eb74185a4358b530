package com.bririro.app.ui.screens.search

// Items without an explicit content type.
internal object SearchHeroQueryItemsNoContentType : (Any?) -> Nothing? {
    /**
     * Always null, so no query item gets a distinct content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
