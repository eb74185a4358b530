package com.bririro.app.ui.components.dialogs

import com.bririro.domain.model.Category

/**
 * Adapter to convert `(Category) -> Any` to `(Int) -> Any`
 * for use as a lazy list's key lookup by index.
 */
class ItemKeyAdapter(
    private val key: (Category) -> Any,
    private val items: List<Category>
) : (Int) -> Any {
    /**
     * An index outside items throws, and each returned key must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
