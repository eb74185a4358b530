/*
 * Drives MainActivity's add-source form under Robolectric, with one test for each kind of source,
 * against a local ProviderServer, and checks what reaches the app's database. Before each test,
 * setUp starts the server, points the app's DNS configuration at the server's DNS list and opens
 * the form, so every test begins on the Add a Source screen. Tests fill fields through small
 * helpers that find nodes by content description or text. After Save they poll database counts
 * with waitForData instead of reading the screen, and the server is stopped after each test.
 */
package com.bririro.app.ui.screens.provider

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bririro.app.BririroApplication
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import com.bririro.domain.model.ProviderType
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.providerserver.ProviderServer

/** Adding each kind of source from the start, against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProviderSetupTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Built once per test instance from a resource. The same server gives the DNS list, the Xtream
     * panel address, the Stalker portal and the playlist URLs used below.
     */
    private val server = ProviderServer.fromResource()
    private lateinit var app: BririroApplication

    /**
     * Order matters here: the server must be running before its DNS URL is handed to the app, and
     * that URL is set before Add Source is clicked, so the form opens with this server's panel
     * list.
     */
    @Before
    fun setUp() {
        server.start()
        app = testApp()
        app.dnsConfigManager.setApiUrl(server.dnsUrl)
        compose.waitForText("Add Source")
        compose.onNodeWithText("Add Source").performClick()
        compose.waitForText("Add a Source")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Scrolls the field into view before typing. performTextInput adds to whatever the field
     * already holds, so a second value in the same field needs performTextReplacement instead.
     */
    private fun type(label: String, text: String) =
        compose.onNodeWithContentDescription(label).performScrollTo().performTextInput(text)

    /** A click through the node's click action: a chip in a row of the scrolling form need not be on screen. */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Sums the channels of every stored provider, so it gives zero while none is saved. It is a
     * suspend call and is only used inside waitForData blocks.
     */
    private suspend fun channelCount() = app.database.providerDao().getAllSync().sumOf { app.database.channelDao().countByProvider(it.id) }

    @Test
    fun addsAnXtreamSourceFromTheDnsListAndStoresItsCatalogue() {
        // Local Panel is an entry from the server's DNS list. No server address is typed, yet the
        // stored serverUrl must equal server.baseUrl, so choosing the entry supplies it.
        compose.waitForText("Local Panel")
        click("Local Panel")
        type("Username", "alice")
        type("Password", "secret")
        click("Save")

        // Six channels, then four movies and two series below, are what this server's catalogue
        // holds for the login.
        compose.waitForData { channelCount() == 6 }
        // single() also proves that exactly one provider was stored.
        val provider = kotlinx.coroutines.runBlocking { app.database.providerDao().getAllSync().single() }
        assertEquals(ProviderType.XTREAM_CODES, provider.type)
        assertEquals(server.baseUrl, provider.serverUrl)
        // The password is stored encrypted, never as typed.
        assertEquals("secret", app.credentialCipher.decrypt(provider.password))
        // Movies and series get their own wait after the channels, so the test does not assume all
        // three are stored in the same step.
        compose.waitForData { app.database.movieDao().countByProvider(provider.id) == 4 && app.database.seriesDao().countByProvider(provider.id) == 2 }
    }

    @Test
    fun showsEachLoginFailureAsItsOwnMessage() {
        compose.waitForText("Local Panel")
        click("Local Panel")
        type("Username", "alice")
        type("Password", "wrong")
        click("Save")
        // A wrong password must give the login message, not the connection one.
        compose.waitForText("Login failed: check the username and password.")

        // Nothing is retyped before the second Save. The message changes only because the chosen
        // panel is Offline Panel, whose server cannot be reached.
        click("Offline Panel")
        click("Save")
        compose.waitForText("Could not connect to the server.")
        // Neither failure may leave a provider row behind.
        compose.waitForData { app.database.providerDao().getAllSync().isEmpty() }
    }

    @Test
    fun addsAStalkerPortalByItsMacAddress() {
        click("Stalker Portal")
        type("Portal URL", server.stalkerPortalUrl)
        type("MAC address", "00:1a:79:00:00:09")
        click("Save")
        // The portal rejects the first address. The message shows it upper-cased, so
        // 00:1a:79:00:00:09 as typed appears as 00:1A:79:00:00:09.
        compose.waitForText("This device's MAC address 00:1A:79:00:00:09 is not registered on the portal.")

        // Replacement clears the rejected address; the type helper would append to it.
        compose.onNodeWithContentDescription("MAC address").performTextReplacement("00:1A:79:00:00:01")
        click("Save")
        compose.waitForData { channelCount() == 6 }
        val provider = kotlinx.coroutines.runBlocking { app.database.providerDao().getAllSync().single() }
        // Type and MAC are compared as one pair, so a failure shows both values.
        assertEquals(ProviderType.STALKER_PORTAL to "00:1A:79:00:00:01", provider.type to provider.stalkerMacAddress)
        // The portal's guide is stored under the channels' guide keys.
        compose.waitForData { app.database.programDao().getChannelIdsWithPrograms(provider.id, listOf("news.one")).isNotEmpty() }
    }

    @Test
    fun addsAnM3uUrlSourceWithItsGuide() {
        // Only the playlist URL is typed, yet programmes must still be stored for the provider.
        click("M3U URL")
        type("Playlist URL", server.playlistUrl)
        click("Save")

        compose.waitForData { channelCount() == 6 }
        compose.waitForData { app.database.programDao().countByProvider(app.database.providerDao().getAllSync().single().id) > 0 }
    }

    @Test
    fun importsAnM3uFileAndAddsItAsASource() {
        // Two entries, one with a tvg-id and group and one with only a name, so channelCount must
        // reach 2.
        val playlist = File(app.cacheDir, "My_Channels.m3u").apply {
            writeText("#EXTM3U\n#EXTINF:-1 tvg-id=\"a\" group-title=\"News\",Alpha\nhttp://127.0.0.1:9/a.ts\n#EXTINF:-1,Beta\nhttp://127.0.0.1:9/b.ts\n")
        }
        click("M3U File")
        click("Choose Playlist File")
        // Robolectric records the started picker instead of showing it. Its intent is checked for
        // ACTION_OPEN_DOCUMENT and then answered as a picker would answer, with the playlist's
        // file URI.
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(playlist)))

        // Save is only clicked once the form reports the import.
        compose.waitForText("Imported:", substring = true)
        click("Save")
        compose.waitForData { channelCount() == 2 }
        val provider = kotlinx.coroutines.runBlocking { app.database.providerDao().getAllSync().single() }
        // The name comes from the file name: My_Channels.m3u becomes My Channels, with the
        // underscore turned into a space and the extension dropped.
        assertEquals("My Channels", provider.name)
        assertEquals(true, provider.m3uUrl.startsWith("file://"))
    }
}
