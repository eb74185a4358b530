/*
 * Provides the label content for the Live TV settings change button, which reads a localized
 * string resource.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R

/**
 * No color is given, so the text falls back to the surrounding content color from its button.
 */
internal val liveTvChangeContent: @Composable BoxScope.() -> Unit = {
    Text(text = stringResource(id = R.string.settings_change), modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), style = MaterialTheme.typography.labelMedium)
}
