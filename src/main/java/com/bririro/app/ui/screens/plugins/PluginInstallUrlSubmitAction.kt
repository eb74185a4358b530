/*
 * Captures the install flag, the normalized URL, the optional keyboard controller and the install
 * callback so that a URL submission can run later as a no-argument callback.
 */
package com.bririro.app.ui.screens.plugins

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class PluginInstallUrlSubmitAction(
    private val isInstalling: Boolean,
    private val normalizedUrl: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val onInstall: () -> Unit
) : () -> Unit {
    /**
     * Forwards the captured values unchanged to the package-level submitUrl, so a new instance is
     * needed whenever any of them changes.
     */
    override fun invoke() = submitUrl(
        isInstalling = isInstalling,
        normalizedUrl = normalizedUrl,
        keyboardController = keyboardController,
        onInstall = onInstall
    )
}
