/*
 * Exposes the view model's refreshPluginConfiguration call as a no-argument callback.
 */
package com.bririro.app.ui.screens.plugins

internal class RefreshPluginConfigurationAction(private val viewModel: PluginsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshPluginConfiguration()
}
