/*
 * Turns the stored time-format setting into a formatter for clock times.
 */
package com.bririro.app.ui.time

import androidx.compose.runtime.staticCompositionLocalOf
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** The time-format setting ("", "12H" or "24H"; "" follows the device locale). */
val LocalAppTimeFormat = staticCompositionLocalOf { "" }

/**
 * "12H" prints 14:05 as 2:05 PM in English and "24H" as 14:05; any other value uses the locale's
 * short time style.
 */
fun createTimeFormatter(timeFormat: String): DateTimeFormatter = when (timeFormat) {
    "12H" -> DateTimeFormatter.ofPattern("h:mm a")
    "24H" -> DateTimeFormatter.ofPattern("HH:mm")
    else -> DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
}
