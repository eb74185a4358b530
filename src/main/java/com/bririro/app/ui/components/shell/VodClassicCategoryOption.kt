/*
 * Data for one category row: label, count, selection and lock flags, and click handlers.
 */
package com.bririro.app.ui.components.shell

data class VodClassicCategoryOption(
    val key: String,
    val label: String,
    val count: Int,
    val isSelected: Boolean,
    val onClick: () -> Unit,
    val onLongClick: (() -> Unit)? = null,
    val isLocked: Boolean = false
)
