/*
 * Supplies small text pieces: pills, an empty-or-failed message, a metadata line and a ratings
 * row. ExternalRatingsStrip builds on StatusPill. The strips draw nothing when they have nothing
 * to show.
 */
package com.bririro.app.ui.components.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.ExternalRatings

/** A small rounded label. */
@Composable
fun StatusPill(text: String, containerColor: Color, contentColor: Color = AppColors.textPrimary) {
    // RoundedCornerShape(50) rounds each corner by half the size, giving fully round ends. The
    // padding after the background is the pill's inner space.
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        color = contentColor,
        modifier = Modifier.background(containerColor, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 4.dp)
    )
}

/** A centred title and explanation, for empty or failed content. */
@Composable
fun AppMessageState(title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, color = AppColors.textPrimary)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = AppColors.textSecondary)
    }
}

/** The non-blank values in one line, separated by dots. */
@Composable
fun ContentMetadataStrip(values: List<String>) {
    // Blank entries are dropped before joining, so ["2021", "", "PG"] gives "2021  •  PG".
    val text = values.filter { it.isNotBlank() }.joinToString("  •  ")
    // When every value is blank, the joined text is empty and no Text is drawn.
    if (text.isNotEmpty()) Text(text, style = MaterialTheme.typography.bodyLarge, color = AppColors.textSecondary)
}

/** The ratings that were found, each in a pill; nothing while none are known. */
@Composable
fun ExternalRatingsStrip(ratings: ExternalRatings?, isLoading: Boolean) {
    // The order is fixed: IMDb, then Rotten Tomatoes, then Metacritic, skipping any that are
    // missing.
    val values = listOfNotNull(ratings?.imdbRating, ratings?.rottenTomatoesRating, ratings?.metacriticRating)
    // While loading, nothing is drawn, even if some ratings are already present.
    if (isLoading || values.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        values.forEach { StatusPill(it, AppColors.surfaceEmphasis) }
    }
}
