/*
 * Drives the settings screen through MainActivity under Robolectric and checks each action against
 * the application's database and preferences. Every test starts from one saved, active M3U source
 * that points at a local ProviderServer; setup opens its dashboard, then Settings, and the server
 * is stopped after each test. Three helpers fire semantic click, text-replacement and scroll
 * actions by visible text. Because writes land asynchronously, waits poll either the UI for text
 * or the stores for an expected value. The server supplies the playlist, guide, speed test and
 * update download that these flows fetch.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bririro.app.BririroApplication
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.RecordingScheduleEntity
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.RecordingStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer

/** Settings opened from the dashboard, against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server starts when the test instance is built, so its URLs exist before openSettings
     * saves the source; stop() shuts it down after each test.
     */
    private val server = ProviderServer.fromResource().apply { start() }
    private lateinit var app: BririroApplication
    /**
     * Holds the id of the source saved in openSettings; tests use it to seed rows for that source
     * and to check what remains afterwards.
     */
    private var providerId = 0L

    /** A saved playlist source not synced yet; the start opens its dashboard, then Settings. */
    @Before
    fun openSettings() {
        app = testApp()
        // The source is inserted active and unsynced, which puts the start screen on its dashboard
        // rather than on the welcome screen.
        providerId = runBlocking {
            app.database.providerDao().insert(ProviderEntity(name = "Test List", type = ProviderType.M3U, m3uUrl = server.playlistUrl, isActive = true))
        }
        compose.waitForText("Settings")
        click("Settings")
        compose.waitForText("Sources")
    }

    @After
    fun stop() = server.stop()

    /**
     * Takes the first match because a label can appear more than once. It sends the OnClick
     * semantics action directly, so the node does not have to be hit-testable.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * onNode expects exactly one editable field, so this works only while a single text field is
     * shown, such as a dialog's input.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /**
     * Scrolls the first scrollable container until a node containing the text is composed; needed
     * for entries further down long settings lists.
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))

    @Test
    fun changesTheLiveTvChannelMode() {
        click("Live TV & Browsing")
        compose.waitForText("Live TV Channel Mode")
        // Change opens a mode picker. Choosing Pro must update the label and be written to
        // preferences as PRO.
        click("Change")
        click("Pro")
        compose.waitForText("Pro")
        compose.waitForData { app.preferencesRepository.observeLiveTvChannelMode().first() == "PRO" }
    }

    @Test
    fun syncsASourceNowWithTheOverlayThenShowsTheNewCount() {
        // Before any sync, the source lists 0 channels.
        compose.waitForText("0 channels", substring = true)
        compose.onAllNodes(hasText("Test List", substring = true)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The first Sync Now opens a dialog titled after the source.
        click("Sync Now")
        compose.waitForText("Sync Test List")
        // Delaying the server's answers by 300 ms keeps the Syncing… overlay up long enough for
        // waitForText to see it.
        server.delayMillis = 300
        compose.onAllNodesWithText("Sync Now").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Syncing…")
        compose.waitForText("Test List synced")
        // After the sync, the count reflects the six channels in the server's playlist.
        compose.waitForText("6 channels", substring = true)
    }

    @Test
    fun setsAPinLocksALevelAndClearsHistory() {
        runBlocking {
            // A history row is seeded so that Clear Watch History has something to remove.
            app.database.playbackHistoryDao().insertOrUpdate(
                PlaybackHistoryEntity(contentId = 101, contentType = ContentType.LIVE.name, providerId = providerId, title = "News One")
            )
        }
        click("Privacy")
        click("Parental PIN")
        // Setting a PIN asks for it twice, first as new and then as confirmation, before the
        // stored value becomes 1234.
        compose.waitForText("Enter a new PIN")
        type("1234")
        click("Save")
        compose.waitForText("Confirm the new PIN")
        type("1234")
        click("Save")
        compose.waitForData { app.preferencesRepository.observePin().first() == "1234" }

        click("Parental Level")
        click("Lock adult categories")
        // With a PIN stored, changing the level first asks for the current one.
        compose.waitForText("Enter the current PIN")
        type("0000")
        click("Save")
        // A wrong PIN keeps the dialog open with an error, so the right one can be typed into the
        // same field.
        compose.waitForText("Incorrect PIN")
        type("1234")
        click("Save")
        // Lock adult categories is stored as parental level 1.
        compose.waitForData { app.preferencesRepository.observeParentalLevel().first() == 1 }

        click("Clear Watch History")
        click("Clear")
        compose.waitForData { app.database.playbackHistoryDao().getAllSync().isEmpty() }
    }

    @Test
    fun runsTheSpeedTestAndAppliesItToWifi() {
        click("Playback")
        // The Playback list is long, so each target is scrolled into view before it is clicked.
        scrollTo("Speed Test URL")
        click("Speed Test URL")
        type(server.speedTestUrl)
        click("Save")
        scrollTo("Run Speed Test")
        click("Run Speed Test")
        scrollTo("Mbit/s")
        compose.waitForText("Mbit/s", substring = true)
        click("Apply to Wi-Fi")
        // The test waits until a Wi-Fi quality is stored, then compares it with recommendedQuality
        // of the saved Mbps. This ties the applied value to the measured speed.
        compose.waitForData { app.preferencesRepository.observeWifiQuality().first().isNotEmpty() }
        assertEquals(recommendedQuality(runBlocking { app.preferencesRepository.observeLastSpeedTestMbps().first() }), runBlocking { app.preferencesRepository.observeWifiQuality().first() })
    }

    @Test
    fun checksForAnUpdateAndDownloadsIt() {
        click("About")
        click("Update URL")
        type(server.updateUrl)
        click("Save")
        // Checking against the server's update URL reports version 1.1 as available. Downloading
        // saves it as updates/bririro-1.1.apk under filesDir, and the 2048-byte length shows the
        // whole body was written.
        click("Check for Updates")
        compose.waitForText("Version 1.1 is available")
        click("Download Update")
        compose.waitForText("Version 1.1 is ready to install")
        assertEquals(2048L, java.io.File(app.filesDir, "updates/bririro-1.1.apk").length())
    }

    @Test
    fun editsASavedSourceInPlace() {
        val db = app.database
        // A second source, Xtream Codes, is saved with its password encrypted through
        // credentialCipher. Its catalog is synced before the UI is checked, so the list shows two
        // sources.
        val id = runBlocking {
            db.providerDao().insert(
                ProviderEntity(name = "Home Panel", type = ProviderType.XTREAM_CODES, serverUrl = server.baseUrl, username = "alice", password = app.credentialCipher.encrypt("secret"))
            ).also { app.syncManager.syncCatalog(db.providerDao().getById(it)!!) }
        }
        compose.waitForText("6 channels", substring = true)
        // Index 1 picks the second Edit button, which the test expects to belong to Home Panel.
        compose.onAllNodesWithText("Edit")[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("alice")
        // The name field is found by content description because the form holds several text
        // fields, which the type helper cannot tell apart.
        compose.onNodeWithContentDescription("Name").performTextReplacement("Panel Two")
        click("Save")
        compose.waitForText("Panel Two", substring = true)
        runBlocking {
            // Saving must update the row in place: the ids stay the original two with no row
            // added, and the six synced channels survive the edit.
            assertEquals(setOf(providerId, id), db.providerDao().getAllSync().map { it.id }.toSet())
            assertEquals(6, db.channelDao().countByProvider(id))
        }
    }

    @Test
    fun deletesASourceWithWhatItLoaded() {
        val db = app.database
        // Catalog and guide are synced first so that the deletion has channels, programmes and
        // categories to remove.
        runBlocking { db.providerDao().getById(providerId)!!.let { app.syncManager.syncCatalog(it); app.syncManager.syncGuide(it) } }
        compose.waitForData { db.programDao().countByProvider(providerId) > 0 }
        compose.waitForText("6 channels", substring = true)
        compose.onAllNodes(hasText("Test List", substring = true)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The first click opens a confirmation and the second confirms it.
        click("Delete Source")
        click("Delete Source")
        compose.waitForData { db.providerDao().getAllSync().isEmpty() }
        runBlocking {
            val left = listOf(db.channelDao().countByProvider(providerId), db.programDao().countByProvider(providerId))
            // Channels, programmes and live categories for the deleted id must all be gone, which
            // reads as [0, 0, 0].
            assertEquals(listOf(0, 0, 0), left + db.categoryDao().getByProviderAndType(providerId, ContentType.LIVE.name).first().size)
        }
    }

    @Test
    fun listsAFinishedRecordingAndDeletesIt() {
        runBlocking {
            // A COMPLETED row is seeded directly so that the Recordings list has one finished item
            // to delete.
            app.database.recordingScheduleDao().insert(
                RecordingScheduleEntity(providerId = providerId, contentId = 101, contentName = "News One", streamUrl = "${server.baseUrl}/live/playlist/101.ts",
                    startTimeMs = 0, endTimeMs = 60_000, programTitle = "Morning News", status = RecordingStatus.COMPLETED)
            )
        }
        click("Recording")
        click("Recordings")
        click("Morning News")
        click("Delete")
        // Both the empty-list message and the database must show the row is gone.
        compose.waitForText("No finished recordings")
        compose.waitForData { app.database.recordingScheduleDao().observeByStatus(RecordingStatus.COMPLETED.name).first().isEmpty() }
    }
}
