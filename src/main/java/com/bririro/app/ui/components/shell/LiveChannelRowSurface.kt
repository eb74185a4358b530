/*
 * Draws one row of the live channel list on a focusable, long-clickable surface, at the height the
 * caller gives. From left to right the row shows a drag handle when reordering is allowed, the
 * channel number, the name with its locked mark, an optional source label and a favourite star.
 * The caller decides every flag and the label.
 */
package com.bririro.app.ui.components.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.domain.model.Channel

/** One live channel row: number, name (marked when locked), the source's name for combined sources. */
@Composable
fun LiveChannelRowSurface(
    channel: Channel,
    providerLabel: String?,
    isLocked: Boolean,
    isDraggable: Boolean,
    isDragged: Boolean,
    rowHeight: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // A dragged row keeps the muted brand colour while unfocused, and focus switches any row to
    // the emphasis colour.
    TvClickableSurface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier.height(rowHeight),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isDragged) AppColors.brandMuted else AppColors.surface,
            focusedContainerColor = AppColors.surfaceEmphasis
        )
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The handle icon has no content description, so screen readers skip it.
            if (isDraggable) Icon(Icons.Default.Menu, contentDescription = null, tint = AppColors.textTertiary)
            // A number of 0 or below isn't shown, so such channels start with their name.
            if (channel.number > 0) Text("${channel.number}", color = AppColors.textTertiary, style = MaterialTheme.typography.labelLarge)
            // weight(1f) gives the name all the remaining width, pushing the source label and the
            // star to the end. A locked channel reads as the name, then " · ", then the short
            // locked label.
            Text(
                if (isLocked) "${channel.name} · ${stringResource(R.string.home_locked_short)}" else channel.name,
                color = AppColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f)
            )
            providerLabel?.let { Text(it, color = AppColors.textTertiary, style = MaterialTheme.typography.labelLarge) }
            if (channel.isFavorite) Icon(Icons.Default.Star, contentDescription = null, tint = AppColors.warning)
        }
    }
}
