/*
 * Nests two themes: the outer Material 3 theme gets a dark scheme from the palette and AppColors,
 * while the inner TV theme receives only content, so it keeps its defaults.
 */
package com.bririro.app.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import com.bririro.app.ui.design.AppColors

@Composable
fun BririroTheme(content: @Composable () -> Unit) {
    androidx.compose.material3.MaterialTheme(
        colorScheme = darkColorScheme(
            primary = primary,
            secondary = secondary,
            background = AppColors.canvas,
            onBackground = onBackground,
            surface = AppColors.surface,
            onSurface = onSurface,
            error = errorColor
        )
    ) {
        androidx.tv.material3.MaterialTheme(content = content)
    }
}
