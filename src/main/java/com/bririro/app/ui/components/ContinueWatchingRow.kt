/*
 * Draws the continue-watching row. It reuses CategoryRow for the title, the scrolling and the
 * empty case. Each history entry gets a card with its title, an optional subtitle and a progress
 * bar. A click hands the whole PlaybackHistoryUi back to the caller.
 */
package com.bririro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.screens.dashboard.PlaybackHistoryUi

/** Started movies and episodes, each with how far it was watched. */
@Composable
fun ContinueWatchingRow(
    items: List<PlaybackHistoryUi>,
    onClick: (PlaybackHistoryUi) -> Unit,
    modifier: Modifier = Modifier
) {
    // No See all button is passed, and an empty list draws nothing. Items are keyed by history id,
    // so each item's state follows its entry when the list is reordered.
    CategoryRow(
        title = stringResource(R.string.dashboard_continue_watching),
        items = items,
        modifier = modifier,
        key = { it.history.id }
    ) { item ->
        Surface(
            onClick = { onClick(item) },
            modifier = Modifier.width(220.dp),
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = AppColors.surfaceElevated,
                focusedContainerColor = AppColors.surfaceEmphasis
            )
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(item.history.title, style = MaterialTheme.typography.labelLarge, maxLines = 1)
                item.subtitle?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = AppColors.textSecondary) }
                // The outline-coloured track spans the card's width, and the bar inside is drawn
                // over it.
                Box(modifier = Modifier.padding(top = 8.dp).fillMaxWidth().height(4.dp).background(AppColors.outline, RoundedCornerShape(2.dp))) {
                    // progress is the share of the track to fill, so 0.25 fills a quarter.
                    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(item.progress).background(AppColors.brand, RoundedCornerShape(2.dp)))
                }
            }
        }
    }
}
