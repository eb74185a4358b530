/*
 * Lays out one mode row for the Live TV settings: the title takes the remaining width, the current
 * value sits before the Change button, and a press on that button calls onChange, which the caller
 * uses to open that mode's dialog.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.ui.design.AppColors

/** A live TV or library mode: its name, its current value and a Change button. */
@Composable
internal fun SettingsLiveTvModeRow(title: String, value: String, onChange: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = AppColors.textPrimary)
        Text(value, modifier = Modifier.padding(end = 12.dp), color = AppColors.textSecondary)
        // Only this button is clickable; the row itself has no click handler.
        Surface(onClick = onChange, content = liveTvChangeContent)
    }
}
