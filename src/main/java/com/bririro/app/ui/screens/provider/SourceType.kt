/*
 * Four provider source types, with M3U split into M3U_URL and M3U_FILE.
 */
package com.bririro.app.ui.screens.provider

enum class SourceType {
    XTREAM,
    STALKER,
    M3U_URL,
    M3U_FILE
}
