package com.bririro.app.ui.screens.series

// Returns null for every item.
internal fun ListItemNullKey(): (Any?) -> Nothing? = { null }
