/*
 * Wraps the view model's closePluginConfiguration call as a no-argument callback.
 */
package com.bririro.app.ui.screens.plugins

internal class ClosePluginConfigurationAction(private val viewModel: PluginsViewModel) : () -> Unit {
    override fun invoke() = viewModel.closePluginConfiguration()
}
