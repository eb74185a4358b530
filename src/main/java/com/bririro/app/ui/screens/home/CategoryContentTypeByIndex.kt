/*
 * Maps a list index to the content type of the category at that index.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Category

private class CategoryContentTypeByIndex(
    private val items: List<Category>,
    private val contentType: (Category) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
