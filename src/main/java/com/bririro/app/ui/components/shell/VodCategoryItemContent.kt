/*
 * Draws one row of a category list inside a lazy list: it looks up the option by index and shows
 * its label, an optional lock marker and an optional count. Click and long click both call
 * onDismiss first and then the option's own handler. The instance is called like a composable
 * function with the item scope and an index, so items must hold every index the list asks for.
 */
package com.bririro.app.ui.components.shell

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.design.FocusSpec
import com.bririro.app.ui.interaction.TvClickableSurface

class VodCategoryItemContent(
    private val items: List<VodClassicCategoryOption>,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws for an index outside items, so the list's item count has to match
        // items.size.
        val option = items[index]
        // Focused rows keep their size (focusedScale 1f) and show focus only through the emphasis
        // colour and the border, both with 14 dp corners.
        TvClickableSurface(
            onClick = {
                onDismiss()
                option.onClick()
            },
            onLongClick = option.onLongClick?.let { handler ->
                {
                    // Dismissal is requested before the handler runs, in the same order as a
                    // normal click; options without onLongClick pass null instead of this wrapper.
                    onDismiss()
                    handler()
                }
            },
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(14.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = AppColors.surfaceElevated,
                focusedContainerColor = AppColors.surfaceEmphasis
            ),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    border = BorderStroke(FocusSpec.borderWidth, AppColors.focus),
                    shape = RoundedCornerShape(14.dp)
                )
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1f)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the label all leftover width, so the lock marker and count stay
                // at the right edge and a long label is cut to one line with an ellipsis.
                Text(
                    text = option.label,
                    color = AppColors.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                if (option.isLocked) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.home_locked_short),
                        color = AppColors.brand,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Only a positive count is shown: 0 or a negative value leaves the row without a
                // number, while 12 shows as "12".
                if (option.count > 0) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = option.count.toString(),
                        color = AppColors.textTertiary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
