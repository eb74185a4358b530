package com.bririro.app.ui.screens.series

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
        listOf("Drama Series", "Comedy Series", "The Long Road", "Office Days").forEach { compose.waitForText(it) }

        compose.onNodeWithText("The Long Road").performClick()
        compose.waitForText("Season 2")
        compose.waitForText("E1 The Long Road - S01E01", substring = true)
        compose.onNodeWithText("Season 2").performClick()
        compose.waitForText("A new start.")
        compose.onNodeWithText("E1 The Long Road - S02E01", substring = true).performClick()

        // The request the player gets: the episode's stream and its place in the series.
        val episode = runBlocking {
            val series = app.database.seriesDao().getByProvider(app.database.providerDao().getAllSync().single().id).first()
                .single { it.name == "The Long Road" }
            app.database.episodeDao().getBySeries(series.id).first().single { it.seasonNumber == 2 && it.episodeNumber == 1 }
        }
        assertEquals("${server.baseUrl}/series/alice/secret/3013.mp4", episode.streamUrl)
    }

    private fun addSource() {
        testApp().dnsConfigManager.setApiUrl(server.dnsUrl)
        compose.waitForText("Add Source")
        compose.onNodeWithText("Add Source").performClick()
        compose.waitForText("Local Panel")
        compose.onNodeWithText("Local Panel").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("Name").performTextInput("Home Panel")
        compose.onNodeWithContentDescription("Username").performTextInput("alice")
        compose.onNodeWithContentDescription("Password").performTextInput("secret")
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("2 series")
        compose.waitForData { testApp().database.seriesDao().countByProvider(testApp().database.providerDao().getAllSync().single().id) == 2 }
    }
}
