/*
 * Draws a stat label as padded text in a BoxScope content slot, using the theme's labelLarge style
 * and the app's primary text color.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.bririro.app.ui.design.AppColors

// Label text shown inside a stat chip surface.
internal class DashboardStatLabelContent(private val statLabel: String) {
    @Composable
    operator fun invoke(surfaceScope: BoxScope) {
            // Typography is read from MaterialTheme during composition, so it follows the
            // enclosing theme.
            val labelLarge = MaterialTheme.typography.labelLarge
            val textPrimary = AppColors.textPrimary
            // This padding overload takes horizontal then vertical: 14dp at the sides and 10dp at
            // the top and bottom.
            val modifier = Modifier.padding(14.dp, 10.dp)
            // The arguments are passed in order as text, modifier and color. The explicit color
            // overrides any color carried by labelLarge.
            Text(statLabel, modifier, textPrimary, style = labelLarge)
    }
}
