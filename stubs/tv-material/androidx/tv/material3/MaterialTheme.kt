// Stand-in for androidx.tv:tv-material, which no registry here serves. Written for this project
// from the app's own call sites; it holds only the members the app uses.
package androidx.tv.material3

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

// Outside any MaterialTheme the values are a dark scheme, since this is a dark TV app.
private val LocalColorScheme = staticCompositionLocalOf { darkColorScheme() }
private val LocalTypography = staticCompositionLocalOf { Typography() }

/** Theme values read by the app: `MaterialTheme.colorScheme.x` and `MaterialTheme.typography.x`. */
object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = LocalColorScheme.current

    val typography: Typography
        @Composable @ReadOnlyComposable get() = LocalTypography.current
}

/**
 * Sets the theme for this package's components. The same values also go to the Compose material3
 * theme, so material3 widgets inside match, and text and icons default to `colorScheme.onSurface`.
 */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = darkColorScheme(),
    typography: Typography = Typography(),
    shapes: Shapes = Shapes(),
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalColorScheme provides colorScheme,
        LocalTypography provides typography,
    ) {
        // This stub takes Compose material3's ColorScheme, Typography and Shapes and also sets the
        // material3 theme, unlike tv-material, whose MaterialTheme uses its own ColorScheme,
        // Typography and Shapes classes.
        androidx.compose.material3.MaterialTheme(
            colorScheme = colorScheme,
            shapes = shapes,
            typography = typography,
        ) {
            CompositionLocalProvider(LocalContentColor provides colorScheme.onSurface, content = content)
        }
    }
}
