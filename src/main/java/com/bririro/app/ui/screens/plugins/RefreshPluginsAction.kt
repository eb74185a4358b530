/*
 * Exposes the view model's refreshPlugins call as a no-argument callback.
 */
package com.bririro.app.ui.screens.plugins

internal class RefreshPluginsAction(private val viewModel: PluginsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshPlugins()
}
