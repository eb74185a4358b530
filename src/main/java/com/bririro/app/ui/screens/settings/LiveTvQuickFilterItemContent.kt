/*
 * Renders one row of a lazy list of quick filters: the item at the given index is read from the
 * items list as a String, shown as text, and paired with a Remove button that passes that same
 * string to onRemoveFilter. The items list and the callback are fixed at construction, and invoke
 * must run inside a LazyItemScope with an index that is within the bounds of items.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.ui.interaction.TvButton
import com.bririro.app.ui.theme.onSurface

/** Row content for one quick filter: its name and a button that removes it. */
class LiveTvQuickFilterItemContent(
    private val items: List<Any?>,
    private val onRemoveFilter: Function1<String, Unit>,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        // A non-String item makes this cast throw a ClassCastException, and an index outside items
        // throws before anything is drawn.
        val filter = items[index] as String
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight(1f) makes the text take all the width the button leaves over, so the
                // button stays at the row's right end.
                Text(
                    text = filter,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = onSurface,
                )
                // The click lambda is remembered per onRemoveFilter and filter pair. A row that is
                // reused for a different filter therefore gets a new lambda and removes the filter
                // it now shows.
                TvButton(
                    onClick = remember(onRemoveFilter, filter) {
                        { onRemoveFilter(filter) }
                    },
                ) {
                    Text(text = "Remove")
                }
            }
        }
    }
}
