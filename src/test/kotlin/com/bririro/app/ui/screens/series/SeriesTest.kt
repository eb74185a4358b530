/*
 * Follows a user through a series end to end against a running ProviderServer. The user adds an
 * Xtream source through the UI, opens a series, switches to season two, plays its first episode
 * and moves on to the next one when it ends. The server starts when the test instance is built and
 * stops after the test. Playback checks are conditions passed to the play helper, most of them on
 * the stream paths the server recorded as requested.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bririro.app.MainActivity
import com.bririro.app.addXtreamSource
import com.bririro.app.testApp
import com.bririro.app.ui.screens.player.play
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.providerserver.ProviderServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class SeriesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun stop() = server.stop()

    @Test
    fun aUserOpensASeriesSwitchesToSeasonTwoAndPlaysItsFirstEpisode() {
        val app = testApp()
        addSource()
        compose.onNodeWithText("Series").performClick()
        // Both categories and both series must be listed before one is opened.
        listOf("Drama Series", "Comedy Series", "The Long Road", "Office Days").forEach { compose.waitForText(it) }

        compose.onNodeWithText("The Long Road").performClick()
        compose.waitForText("Season 2")
        // A season 1 episode shows first, which proves the detail has loaded before Season 2 is
        // clicked.
        compose.waitForText("E1 The Long Road - S01E01", substring = true)
        compose.onNodeWithText("Season 2").performClick()
        // This text only appears once season two's episodes are shown.
        compose.waitForText("A new start.")
        compose.onNodeWithText("E1 The Long Road - S02E01", substring = true).performClick()

        // The player plays the episode, and at its end the next one follows.
        compose.play { "/series/alice/secret/3013.mp4" in server.streamRequests }
        compose.play { compose.onAllNodesWithText("Play Now").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Play Now").performClick()
        // The next episode is matched by the start of its stream path alone.
        compose.play { server.streamRequests.any { it.startsWith("/series/alice/secret/3014") } }
    }

    private fun addSource() {
        compose.addXtreamSource(server)
        compose.waitForText("2 series")
        // Waits on both the dashboard text and the stored count, so the series rows are in the
        // database before the tab is opened.
        compose.waitForData { testApp().database.seriesDao().countByProvider(testApp().database.providerDao().getAllSync().single().id) == 2 }
    }
}
