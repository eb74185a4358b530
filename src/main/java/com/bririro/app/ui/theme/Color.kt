/*
 * Colour constants read by name: the theme feeds several into the Material dark scheme, and
 * screens such as the welcome prompt use others directly.
 */
package com.bririro.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app's dark TV palette, read by name across the screens.
val primary = Color(0xFF4FC3F7)
val secondary = Color(0xFFFFB74D)
val onBackground = Color(0xFFF2F4F8)
val onSurface = Color(0xFFE6E9EF)
val onSurfaceDim = Color(0xFF9AA3B2)
val surfaceElevated = Color(0xFF1C2330)
val surfaceHighlight = Color(0xFF2C3A50)
val focusBorder = Color(0xFFFFFFFF)
val errorColor = Color(0xFFEF5350)
val textPrimary = Color(0xFFFFFFFF)
val textSecondary = Color(0xFFB8C0CC)
