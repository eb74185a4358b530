package com.bririro.app.plugins

import android.net.Uri

/** The intent action an installed app declares to be listed as a plugin of this app. */
const val PLUGIN_ACTION = "com.bririro.app.action.PLUGIN"

/** What the plugins screen shows of one installed plugin. */
data class InstalledBririRoPlugin(
    val label: String,
    val packageName: String,
    val versionName: String,
    val hasConfiguration: Boolean
)

/**
 * The configuration a plugin exports under an authority derived from its package: a query gives
 * rows of (key, value); an update writes the given values back.
 */
fun pluginConfigurationUri(packageName: String): Uri = Uri.parse("content://$packageName.bririro.config/configuration")
