/*
 * Binds one installed plugin to the view model's openPluginConfiguration call, giving a
 * no-argument callback for that plugin.
 */
package com.bririro.app.ui.screens.plugins

import com.bririro.app.plugins.InstalledBririRoPlugin

internal class OpenPluginConfigurationAction(
    private val viewModel: PluginsViewModel,
    private val plugin: InstalledBririRoPlugin
) : () -> Unit {
    override fun invoke() = viewModel.openPluginConfiguration(plugin)
}
