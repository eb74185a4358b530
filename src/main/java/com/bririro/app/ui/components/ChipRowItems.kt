/*
 * Plain holders for one chip each: a key, a label and an optional second line, plus a click action
 * in ChipRowItem.
 */
package com.bririro.app.ui.components

data class ChipRowItem(
    val key: String,
    val label: String,
    val supportingText: String?,
    val onClick: () -> Unit
)

data class SelectionChip(
    val key: String,
    val label: String,
    val supportingText: String? = null
)
