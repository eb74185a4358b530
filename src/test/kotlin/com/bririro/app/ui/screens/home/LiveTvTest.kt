/*
 * Drives the live TV screens end to end through MainActivity under Robolectric, against a
 * ProviderServer that each test instance starts and stop shuts down after the test. Each test adds
 * a source from that server and moves through the app by sending semantics click and long-click
 * actions to text nodes. It then checks both what shows and which stream paths the server
 * received: World News streams from the path ending in 102.ts and News One from the one ending in
 * 101.ts. lockNews writes a PIN, a parental level and a protected News category straight into
 * preferences and the database. The PIN tests start from that state.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import com.bririro.app.BririroApplication
import com.bririro.app.MainActivity
import com.bririro.app.enterWrongThenRightPin
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import com.bririro.app.ui.screens.player.addSource
import com.bririro.app.ui.screens.player.play
import com.bririro.app.ui.screens.player.shows
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.providerserver.ProviderServer

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit builds a new instance for every test, so each test gets its own server. The server is
     * already started before the rule launches the activity.
     */
    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun stop() = server.stop()

    @Test
    fun aCategoryFromLiveTvListsItsChannelsAndOneOpensInThePlayer() {
        compose.addSource(server)
        // The path is Live TV, then the News category, then World News. The test passes only once
        // the server has seen that channel's stream request.
        compose.onNodeWithText("Live TV").performSemanticsAction(SemanticsActions.OnClick)
        compose.play { compose.shows("News") }
        compose.onNodeWithText("News").performSemanticsAction(SemanticsActions.OnClick)
        compose.play { compose.shows("News One") && compose.shows("World News") }
        compose.onNodeWithText("World News").performSemanticsAction(SemanticsActions.OnClick)
        compose.play { "/live/alice/secret/102.ts" in server.streamRequests }
    }

    /** A source whose News category is locked by a PIN. */
    private fun lockNews(): BririroApplication {
        // The source is added through the UI first, so the provider and its categories exist
        // before they are edited below.
        val app = compose.addSource(server)
        // A PIN of its own and a parental level of 1 go in before the News category is flagged.
        // The tests that use lockNews then expect News to show as locked.
        app.preferencesRepository.setPin("1234")
        app.preferencesRepository.setParentalLevel(1)
        runBlocking {
            // single() throws unless exactly one provider is stored, so this relies on addSource
            // having added just one.
            val provider = app.database.providerDao().getAllSync().single()
            // Only the first emission of the live-category flow is read. first { } throws
            // NoSuchElementException if no category is named News.
            val news = app.database.categoryDao().getByProviderAndType(provider.id, ContentType.LIVE.name).first().first { it.name == "News" }
            app.database.categoryDao().setUserProtected(news.id, true)
        }
        return app
    }

    @Test
    fun aLockedCategoryAsksForThePinAndOpensWithTheRightOne() {
        lockNews()
        compose.onNodeWithText("Live TV").performSemanticsAction(SemanticsActions.OnClick)
        // A locked category is passed over: the first unlocked one opens.
        compose.play { compose.shows("News · Locked") && compose.shows("Sports") && !compose.shows("News One") }
        compose.onNodeWithText("News · Locked").performSemanticsAction(SemanticsActions.OnClick)
        // The PIN dialog is answered with the PIN lockNews set.
        compose.enterWrongThenRightPin("1234")
        compose.play { compose.shows("News") && compose.shows("News One") }
    }

    @Test
    fun aChannelOfALockedCategoryAsksForThePinInAllChannelsOpenedFromTheDashboard() {
        val app = lockNews()
        // The dashboard's shortcut opens live TV on All Channels.
        click("All Channels")
        compose.play { compose.shows("World News · Locked") && compose.shows("Sports One") }
        // A category lock asked for and then cancelled at the PIN is dropped: the PIN below opens the channel alone.
        compose.onNodeWithText("Sports").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.play { compose.shows("Lock Category") }
        // Before clicking inside the actions menu, the clock moves 600 ms, and again before the
        // PIN dialog's Cancel below. The same step comes before every click in a newly opened menu
        // or dialog in these tests.
        compose.mainClock.advanceTimeBy(600)
        click("Lock Category")
        compose.waitForText("Enter PIN")
        compose.mainClock.advanceTimeBy(600)
        click("Cancel")
        click("World News · Locked")
        compose.enterWrongThenRightPin("1234")
        compose.play { "/live/alice/secret/102.ts" in server.streamRequests }
        // The live categories are read again, and Sports must still be unprotected: the lock that
        // was cancelled at the PIN left nothing stored.
        assertFalse(runBlocking { app.database.categoryDao().getByProviderAndType(app.database.providerDao().getAllSync().single().id, ContentType.LIVE.name).first().single { it.name == "Sports" }.isUserProtected })
    }

    @Test
    fun inProModeFromSettingsTheFirstClickPreviewsAndTheSecondPlays() {
        compose.addSource(server)
        click("Settings")
        click("Live TV & Browsing")
        compose.waitForText("Live TV Channel Mode")
        click("Change")
        click("Pro")
        // Back is pressed inside the condition, so every evaluation that has not yet reached Live
        // TV steps one screen further back from the settings.
        compose.play {
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
            compose.shows("Live TV")
        }
        click("Live TV")
        compose.play { compose.shows("World News") }
        click("World News")
        // The first click plays the channel in the preview beside the list, its name under it.
        compose.play { compose.onAllNodesWithText("World News").fetchSemanticsNodes().size == 2 && "/live/alice/secret/102.ts" in server.streamRequests }
        click("World News")
        // The second opens the player: live TV and its preview are gone.
        compose.play { !compose.shows("Sports") && compose.shows("World News") && server.streamRequests.count { it == "/live/alice/secret/102.ts" } >= 2 }
    }

    @Test
    fun groupedQualityVariantsAreListedOnceThePreferredPlaysAndQualitySwitches() {
        val app = compose.addSource(server)
        // News One and World News become two qualities of one channel.
        listOf("News One SD" to "News One", "News One HD" to "World News").forEach {
            // The rename uses raw SQL with bound parameters, bypassing the DAOs. News One becomes
            // News One SD (101.ts) and World News becomes News One HD (102.ts).
            app.database.openHelper.writableDatabase.execSQL("UPDATE channels SET name = ? WHERE name = ?", arrayOf(it.first, it.second))
        }
        app.preferencesRepository.setLiveChannelGroupingMode("GROUPED")
        click("Live TV")
        // Grouped, the two variants collapse to their shared base name. Neither suffixed name
        // shows.
        compose.play { compose.shows("News One") && !compose.shows("News One SD") && !compose.shows("News One HD") }
        click("News One")
        // The best quality plays first; the player's Quality button lists the other and plays it.
        compose.play { compose.shows("Quality") && "/live/alice/secret/102.ts" in server.streamRequests }
        click("Quality")
        compose.play { compose.shows("News One SD") }
        click("News One SD")
        // Choosing the SD quality must fetch its own stream, the former News One's 101.ts.
        compose.play { "/live/alice/secret/101.ts" in server.streamRequests }
    }

    @Test
    fun aGroupCreatedFromAChannelsActionsHoldsTheChannel() {
        compose.addSource(server)
        click("Live TV")
        compose.play { compose.shows("World News") }
        compose.onNodeWithText("World News").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.play { compose.shows("Manage World News") }
        compose.mainClock.advanceTimeBy(600)
        click("Create New Group")
        compose.play { compose.shows("Group name") }
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithContentDescription("Group name").performTextInput("Evening")
        click("Create")
        // The new group lists the channel as a member, and the sidebar shows it.
        compose.play { compose.onAllNodesWithText("Evening").fetchSemanticsNodes().size == 2 }
        // Closing the dialog leaves one Evening node, the sidebar entry. Clicking it then lists
        // only World News.
        compose.onNodeWithContentDescription("Close").performSemanticsAction(SemanticsActions.OnClick)
        compose.play { compose.onAllNodesWithText("Evening").fetchSemanticsNodes().size == 1 }
        click("Evening")
        compose.play { compose.shows("World News") && !compose.shows("News One") }
    }

    @Test
    fun lockingACategoryFromItsOptionsAsksForThePin() {
        val app = compose.addSource(server)
        // Only a PIN is set here, with no parental level. Locking then goes through the PIN
        // dialog.
        app.preferencesRepository.setPin("1234")
        click("Live TV")
        compose.play { compose.shows("Sports") }
        compose.onNodeWithText("Sports").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.play { compose.shows("Lock Category") }
        compose.mainClock.advanceTimeBy(600)
        click("Lock Category")
        compose.enterWrongThenRightPin("1234")
        // The lock is checked in the database and not on screen. waitForData is given the Sports
        // category's protected flag from the first emission of the live categories.
        compose.waitForData {
            val provider = app.database.providerDao().getAllSync().single()
            app.database.categoryDao().getByProviderAndType(provider.id, ContentType.LIVE.name).first().single { it.name == "Sports" }.isUserProtected
        }
    }

    /**
     * The first of all matching nodes is taken, so texts that appear twice, such as a list item
     * and its heading, don't fail a single-node lookup.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
}
