/*
 * Compose tests that open MainActivity with one saved M3U source and walk from Settings to the
 * Plugins screen. They check the empty state, a plugin's configuration and both install paths.
 * Installs are checked through the intents Robolectric records. A URL install downloads the APK
 * from the ProviderServer into app files and hands a content URI to the system installer, while a
 * picked document's URI is handed over as it is. The click helper sends semantic OnClick to the
 * first node with the given text.
 */
package com.bririro.app.ui.screens.plugins

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.bririro.app.BririroApplication
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitFor
import com.bririro.app.waitForText
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.plugin.StandInPlugin
import stubs.providerserver.ProviderServer
import java.io.File

/** Plugins opened from Settings (dashboard → Settings → Plugins), with the stand-in plugin and server. */
@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource().apply { start() }
    private lateinit var app: BririroApplication

    @Before
    fun saveSource() {
        app = testApp()
        // A saved, active M3U source on the server's playlist; openPlugins then expects the
        // Settings entry to be reachable.
        runBlocking { app.database.providerDao().insert(ProviderEntity(name = "Test List", type = ProviderType.M3U, m3uUrl = server.playlistUrl, isActive = true)) }
    }

    @After
    fun stop() = server.stop()

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun openPlugins() {
        compose.waitForText("Settings")
        click("Settings")
        compose.waitForText("Plugins")
        click("Plugins")
        // Install URL marks the Plugins screen as loaded.
        compose.waitForText("Install URL")
    }

    @Test
    fun showsTheEmptyStateWithoutPlugins() {
        openPlugins()
        compose.waitForText("No compatible BririRo plugins are installed.")
    }

    @Test
    fun savesTheStandInsConfigurationAndReadsItBackOnRefresh() {
        // register returns the plugin's configuration provider, whose values map shows what Save
        // wrote.
        val provider = StandInPlugin.register(app)!!
        openPlugins()
        compose.waitForText("Weather Plugin")
        compose.waitForText("${StandInPlugin.PACKAGE} · version 1.4")
        click("Configure")
        compose.waitForText("Lisbon")
        // The starting value Lisbon comes from the plugin; replacing it and saving writes Porto.
        compose.onNode(hasSetTextAction() and hasText("Lisbon")).performTextReplacement("Porto")
        click("Save")
        compose.waitForText("Configuration saved")
        assertEquals("Porto", provider.values["city"])
        // Faro is typed but never saved, so Refresh, which reloads from the plugin, brings Porto
        // back.
        compose.onNode(hasSetTextAction() and hasText("Porto")).performTextReplacement("Faro")
        click("Refresh")
        compose.waitForText("Porto")
        click("Back")
        compose.waitForText("Weather Plugin")
    }

    @Test
    fun installsFromTheServersUrlThroughTheSystemInstaller() {
        openPlugins()
        // The URL is typed with spaces around it, and the screen trims them before downloading.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ${server.pluginApkUrl} ")
        click("Install URL")
        compose.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        // The installer gets a VIEW intent with the APK MIME type and a content URI from the app's
        // file provider. The downloaded file in app storage holds the server's full 4 096 bytes.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.bririro.app.files/plugins/plugin.apk", intent.data.toString())
        assertEquals(4096L, File(app.filesDir, "plugins/plugin.apk").length())
    }

    @Test
    fun installsAPickedFileThroughTheSystemInstaller() {
        openPlugins()
        click("Install file")
        // Install file asks for a document with ACTION_OPEN_DOCUMENT, and the test answers that
        // request with a chosen URI.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aweather.apk")
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        compose.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // The picked URI reaches the installer unchanged.
        assertEquals(picked, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun refusesABlankUrl() {
        openPlugins()
        // With the field left empty, pressing Install URL gives the same refusal as a non-http
        // URL.
        click("Install URL")
        compose.waitForText("Enter an http or https URL of a plugin APK")
    }
}
