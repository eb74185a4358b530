/*
 * Robolectric tests of the plugins screen's logic without Compose. They cover PluginsViewModel
 * listing a plugin registered through StandInPlugin, its installFromUrl refusals and failed
 * download against a ProviderServer, and the submit action's guard while an install runs.
 */
package com.bririro.app.ui.screens.plugins

import com.bririro.app.testApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.plugin.StandInPlugin
import stubs.providerserver.ProviderServer

/** The rules discovery and the install from a URL rest on. */
@RunWith(RobolectricTestRunner::class)
class PluginsRulesTest {
    private val app = testApp()
    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun stop() = server.stop()

    /**
     * Starts the install, then idles and polls for up to ten seconds until isInstalling drops. The
     * assertion fails the test if it never does; otherwise the message left in the UI state is
     * returned.
     */
    private fun PluginsViewModel.messageAfterInstalling(url: String): String? {
        installFromUrl(url)
        val deadline = System.currentTimeMillis() + 10_000
        while (uiState.value.isInstalling && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertFalse(uiState.value.isInstalling)
        return uiState.value.message
    }

    @Test
    fun aPluginWithoutAConfigurationProviderIsListedWithoutConfiguration() {
        StandInPlugin.register(app, withConfiguration = false)
        // The list is read from the first UI state right after construction, with no idling.
        val plugin = PluginsViewModel(app, app.okHttpClient).uiState.value.plugins.single()
        assertEquals(StandInPlugin.LABEL to StandInPlugin.VERSION, plugin.label to plugin.versionName)
        assertFalse(plugin.hasConfiguration)
    }

    @Test
    fun onlyHttpUrlsAreDownloadedAndAFailedDownloadSaysWhy() {
        val viewModel = PluginsViewModel(app, app.okHttpClient)
        val refused = "Enter an http or https URL of a plugin APK"
        assertEquals(refused, viewModel.messageAfterInstalling("ftp://127.0.0.1/plugin.apk"))
        assertEquals(refused, viewModel.messageAfterInstalling("plugin.apk"))
        // A 404 from the server becomes a message that carries the HTTP status.
        assertEquals("Download failed: HTTP 404", viewModel.messageAfterInstalling("${server.baseUrl}/plugins/missing.apk"))
        // None of the three attempts started an installer activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aSubmitWhileInstallingIsIgnored() {
        var installs = 0
        // With isInstalling true the callback never runs, while the empty-URL call does run it. A
        // blank URL is therefore refused further on, as refusesABlankUrl shows.
        PluginInstallUrlSubmitAction(isInstalling = true, normalizedUrl = server.pluginApkUrl, keyboardController = null) { installs++ }()
        PluginInstallUrlSubmitAction(isInstalling = false, normalizedUrl = "", keyboardController = null) { installs++ }()
        assertEquals(1, installs)
    }
}
