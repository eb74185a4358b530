package com.bririro.app.ui.components.dialogs

import com.bririro.domain.model.Category

/**
 * Adapter to convert `(Category) -> Any?` to `(Int) -> Any?`
 * for use as a lazy list's content type lookup by index.
 */
class ItemContentTypeAdapter(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
