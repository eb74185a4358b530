package com.bririro.app.ui.screens.series

// Returns null for every item.
internal fun GridItemNullContentType(): (Any?) -> Nothing? = { null }
