/*
 * Holds fixed composable lambdas that draw the text labels for the EPG source settings buttons:
 * Cancel, Confirm Delete, Delete, Browse and Add Source. Each lambda is a BoxScope extension, so a
 * caller can pass it straight into a box-based button's content slot. Each one draws a single Text
 * with its own padding, color and typography. Because they are top-level vals, every recomposition
 * reuses the same lambda instance.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary

internal val epgSourceCancelContent: @Composable BoxScope.() -> Unit = {
    Text(text = "Cancel", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = onSurfaceDim, style = MaterialTheme.typography.labelSmall)
}

/**
 * Confirm Delete and Delete share one ARGB color literal, so change both together or the two
 * delete states will stop matching.
 */
internal val epgSourceConfirmDeleteContent: @Composable BoxScope.() -> Unit = {
    Text(text = "Confirm Delete", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = Color(4293874512), style = MaterialTheme.typography.labelSmall)
}

internal val epgSourceDeleteContent: @Composable BoxScope.() -> Unit = {
    Text(text = "Delete", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = Color(4293874512), style = MaterialTheme.typography.labelSmall)
}

/**
 * Browse uses 10dp vertical padding and labelMedium, which makes it taller than the 6dp labelSmall
 * buttons above.
 */
internal val epgSourceBrowseContent: @Composable BoxScope.() -> Unit = {
    Text(text = "Browse", modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), color = primary, style = MaterialTheme.typography.labelMedium)
}

/**
 * No style is passed here, so the text takes the surrounding text style, with only its weight set
 * to Medium.
 */
internal val epgSourceAddSourceContent: @Composable BoxScope.() -> Unit = {
    Text(text = "Add Source", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(4284922730), fontWeight = FontWeight.Medium)
}
