/*
 * Exposes the view model's savePluginConfiguration call as a no-argument callback.
 */
package com.bririro.app.ui.screens.plugins

internal class SavePluginConfigurationAction(private val viewModel: PluginsViewModel) : () -> Unit {
    override fun invoke() = viewModel.savePluginConfiguration()
}
