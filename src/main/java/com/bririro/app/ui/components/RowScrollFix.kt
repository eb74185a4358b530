package com.bririro.app.ui.components

import androidx.compose.foundation.relocation.BringIntoViewResponder
import androidx.compose.foundation.relocation.bringIntoViewResponder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onSizeChanged

/**
 * Replaces the vertical extent of bring-into-view requests coming from inside this node.
 *
 * The rect handed on to parents keeps the horizontal bounds of the request, but always spans
 * from the top of this node (0) to its measured height, so a parent sees the whole row instead
 * of the position of the child inside it. Horizontal bounds are left as requested.
 *
 * Usage on the row container:
 * ```
 * modifier = Modifier.suppressParentVerticalScroll()
 * ```
 */
fun Modifier.suppressParentVerticalScroll(): Modifier = composed {
    // Height of this node in pixels, as last reported by onSizeChanged.
    var nodeHeight by remember { mutableFloatStateOf(0f) }

    this
        .onSizeChanged { size -> nodeHeight = size.height.toFloat() }
        .bringIntoViewResponder(object : BringIntoViewResponder {
            // Example: a request of (40, 120, 200, 180) in a node 300 px tall is passed up as (40,
            // 0, 200, 300).
            override fun calculateRectForParent(localRect: Rect): Rect {
                // Before the first size report nodeHeight is 0, so the rect passed up has zero height.
                return Rect(
                    left = localRect.left,
                    top = 0f,
                    right = localRect.right,
                    bottom = nodeHeight,
                )
            }

            // Doing nothing here leaves all scrolling to ancestors, which receive the rewritten
            // rect.
            override suspend fun bringChildIntoView(localRect: () -> Rect?) {
                // No-op: this node does not scroll itself.
            }
        })
}
