/*
 * Tones a plugins-screen button can take, either Primary or Secondary.
 */
package com.bririro.app.ui.screens.plugins

internal enum class PluginButtonTone {
    Primary,
    Secondary,
}
