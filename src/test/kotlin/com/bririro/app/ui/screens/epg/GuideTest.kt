/*
 * Drives the guide through MainActivity against a local ProviderServer. It covers programme
 * search, a reminder that runs as WorkManager work and posts a notification, recordings and their
 * overlap conflict, catch-up playback of a past programme, and a channel whose stored programmes
 * were deleted. Dialog buttons are pressed through click(), which first lets the dialog's opening
 * moment pass.
 */
package com.bririro.app.ui.screens.epg

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.bririro.app.MainActivity
import com.bririro.app.addXtreamSource
import com.bririro.app.testApp
import com.bririro.app.ui.screens.player.play
import com.bririro.app.waitFor
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.bririro.domain.model.RecordingStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.providerserver.ProviderServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class GuideTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun stop() = server.stop()

    @Test
    fun aUserOpensTheGuideSeesWhatIsOnAndFindsAProgramme() {
        addSource()
        compose.onNodeWithText("Guide").performClick()
        listOf("News One", "World News", "Business Hour", "Café Culture").forEach { compose.waitForText(it, substring = true) }

        // The only text field is the guide's search. The lowercase "café" still finds Café
        // Culture, while channels with no match, such as News One, leave the list.
        compose.onNode(hasSetTextAction()).performTextInput("café")
        compose.waitFor { compose.onAllNodesWithText("News One", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Café Culture")
    }

    @Test
    fun aReminderIsStoredAndItsNotificationPostedWhenDue() {
        val app = testApp()
        openGuide()
        openProgram("World Report")
        click("Set reminder")
        // The reminder row is stored first, and its work is then looked up by the reminder's id.
        compose.waitForData { app.database.programReminderDao().getPendingActive().any { it.programTitle == "World Report" } }
        val reminder = runBlocking { app.database.programReminderDao().getPendingActive().single() }

        // The unique work name is program_reminder_ followed by the reminder's id.
        val works = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("program_reminder_${reminder.id}").get() }
        compose.waitFor { works().isNotEmpty() }
        val work = works().single()
        // Marks the initial delay as met, so the work runs now instead of at the programme's time.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        // The posted notifications are read through Robolectric's shadow of the notification
        // manager.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.waitFor { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals("World Report", posted.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun aRecordingIsScheduledAndAnOverlappingOneRaisesTheConflict() {
        val app = testApp()
        openGuide()
        openProgram("Midday News")
        click("Record")
        compose.waitForText("Recording scheduled: Midday News")
        click("OK")
        openProgram("Africa Now")
        click("Record")
        // Africa Now overlaps Midday News, so the conflict dialog names the recording already
        // scheduled.
        compose.waitForText("Recording conflict")
        compose.waitForText("Midday News")
        click("Replace")
        // Replace cancels the earlier recording and schedules the new one. Both rows remain, told
        // apart by their status.
        compose.waitForData {
            app.recordingManager.observeRecordings().first().map { it.programTitle to it.status }.toSet() ==
                setOf("Midday News" to RecordingStatus.CANCELLED, "Africa Now" to RecordingStatus.SCHEDULED)
        }
    }

    @Test
    fun aPastProgrammeOnAnArchiveChannelPlaysItsCatchUp() {
        openGuide()
        openProgram("Europe Today")
        click("Catch-up")
        // play() waits until the server has seen a timeshift request whose path ends in /102.ts.
        compose.play { server.streamRequests.any { it.startsWith("/timeshift/alice/secret/60/") && it.endsWith("/102.ts") } }
    }

    @Test
    fun aChannelMissingFromTheStoredGuideGetsItsProgrammesFromTheSource() {
        val db = testApp().database
        addSource()
        // With the stored programmes for the guide channel news.one deleted, Business Hour can
        // only come from the source itself.
        runBlocking { db.programDao().deleteForChannel(db.providerDao().getAllSync().single().id, "news.one") }
        compose.onNodeWithText("Guide").performClick()
        compose.waitForText("Business Hour", substring = true)
    }

    private fun openGuide() {
        addSource()
        compose.onNodeWithText("Guide").performClick()
        // Seeing News One means the guide's channels have loaded.
        compose.waitForText("News One", substring = true)
    }

    private fun openProgram(title: String) {
        compose.waitForText(title, substring = true)
        compose.onNodeWithText(title, substring = true).performSemanticsAction(SemanticsActions.OnClick)
        // Play appears once the programme's details are open.
        compose.waitForText("Play")
    }

    /** Clicks [label] once the dialog showing it takes input (after its opening moment). */
    private fun click(label: String) {
        compose.waitForText(label)
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun addSource() {
        val app = testApp()
        compose.addXtreamSource(server)
        // Waits until some provider has stored programmes, so the guide has a schedule to show.
        compose.waitForData { app.database.providerDao().getAllSync().any { app.database.programDao().countByProvider(it.id) > 0 } }
    }
}
