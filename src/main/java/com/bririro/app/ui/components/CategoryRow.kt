/*
 * Draws one titled, horizontally scrolling row of items. Callers decide how each item looks
 * through content, and may add a See all button and stable item keys.
 */
package com.bririro.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors

/** A titled horizontal row of items, with "See all" when [onSeeAll] is given. Empty rows draw nothing. */
@Composable
fun <T> CategoryRow(
    title: String,
    items: List<T>,
    modifier: Modifier = Modifier,
    onSeeAll: (() -> Unit)? = null,
    key: ((T) -> Any)? = null,
    content: @Composable (T) -> Unit
) {
    // Returning before any layout means an empty list draws neither the title nor the button.
    if (items.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth().padding(vertical = 8.dp).suppressParentVerticalScroll()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary)
            // The button appears only when a callback is passed, and clicking it invokes that
            // callback directly.
            onSeeAll?.let { OutlinedButton(onClick = it) { Text(stringResource(R.string.category_row_see_all)) } }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With a null key, items are keyed by position, so item state follows the slot rather
            // than the item when the list changes.
            items(items, key = key) { item -> content(item) }
        }
    }
}
