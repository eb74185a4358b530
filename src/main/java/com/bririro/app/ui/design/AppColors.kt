package com.bririro.app.ui.design

import androidx.compose.ui.graphics.Color

object AppColors {
    val canvas = Color(0xFF0B0F16)
    val surface = Color(0xFF141A24)
    val surfaceElevated = Color(0xFF1C2330)
    val surfaceEmphasis = Color(0xFF26324A)
    val surfaceAccent = Color(0xFF2A3F5F)
    val heroTop = Color(0x00000000)
    val heroBottom = Color(0xE60B0F16)
    val outline = Color(0xFF3A4456)
    val focus = Color(0xFFFFFFFF)
    val brand = Color(0xFF4FC3F7)
    val brandMuted = Color(0xFF2B5F7A)
    val brandStrong = Color(0xFF0288D1)
    val live = Color(0xFFE53935)
    val success = Color(0xFF66BB6A)
    val warning = Color(0xFFFFB300)
    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0xFFB8C0CC)
    val textTertiary = Color(0xFF8A93A3)
    val textDisabled = Color(0xFF5C6575)
}
