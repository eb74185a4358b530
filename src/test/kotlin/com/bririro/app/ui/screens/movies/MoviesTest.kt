/*
 * Drives the movie library and a movie's detail screen through MainActivity on a 1280×800 dp
 * screen. Before each test it starts the server, takes the test application, adds an Xtream source
 * and waits for the 4 movies count, so the catalogue is loaded. place and before turn node bounds
 * into reading order so that sort results can be checked on screen. click sends a semantics click
 * to the first matching node. Tests cover sorting within a category, details and favourites, the
 * trailer intent, resuming a partly played movie, and opening a PIN-locked category.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import com.bririro.app.BririroApplication
import com.bririro.app.MainActivity
import com.bririro.app.addXtreamSource
import com.bririro.app.enterWrongThenRightPin
import com.bririro.app.testApp
import com.bririro.app.ui.screens.player.play
import com.bririro.app.ui.screens.player.shows
import com.bririro.app.waitFor
import com.bririro.app.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.providerserver.ProviderServer

/** The movie library and a movie's detail screen, driven from the dashboard against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MoviesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource()
    private lateinit var app: BririroApplication

    @Before
    fun addSource() {
        server.start()
        app = testApp()
        compose.addXtreamSource(server)
        compose.waitForText("4 movies")
    }

    @After
    fun stop() = server.stop()

    /**
     * With substring set, any node containing the text matches. This is used for the Resume label,
     * whose time varies.
     */
    private fun click(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** Where [text] shows, as (top, left): reading order. */
    private fun place(text: String) = compose.onAllNodesWithText(text).onFirst().fetchSemanticsNode().boundsInRoot.let { it.top to it.left }

    /**
     * The top edges decide first, then the left edges on the same row. The check is true when
     * first reads before second.
     */
    private fun before(first: String, second: String) = compareValuesBy(place(first), place(second), { it.first }, { it.second }) < 0

    /**
     * Returns the stored movie with that name from the only provider's first emission. single
     * fails on none or on two with the same name.
     */
    private fun movieId(name: String) = runBlocking {
        val provider = app.database.providerDao().getAllSync().single()
        app.database.movieDao().getByProvider(provider.id).first().single { it.name == name }
    }

    @Test
    fun aCategorysMoviesSortByNameAndOneOpensWithItsDetails() {
        click("Movies")
        compose.waitForText("Action")
        click("Action")
        // Action's default order puts Night Chase before Harbour Heist. Choosing Name flips them
        // into alphabetical order.
        compose.waitFor { before("Night Chase", "Harbour Heist") }
        // Wedding Mixup belongs to another category and must not show in Action.
        assertTrue(compose.onAllNodesWithText("Wedding Mixup").fetchSemanticsNodes().isEmpty())
        click("Name")
        compose.waitFor { before("Harbour Heist", "Night Chase") }

        click("Night Chase")
        listOf("A courier is chased across the city.", "★ 7.5", "Ray Stone", "01:44:00", "Play").forEach { compose.waitForText(it) }
        compose.onNodeWithContentDescription("Add to Favorites").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor { compose.onAllNodesWithContentDescription("Remove from Favorites").fetchSemanticsNodes().isNotEmpty() }
        click("Trailer")
        // Robolectric's shadow of the application records the started activity. Its data must be
        // the trailer's address.
        assertEquals("https://www.youtube.com/watch?v=tr41l3r", shadowOf(app).nextStartedActivity.dataString)
        click("Back")
        // Back leaves the details for the library, whose All Movies label shows.
        compose.waitForText("All Movies")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aMoviePlayedForAMomentOffersResumeAfterBack() {
        // Night Chase is opened here from the dashboard's Recent Movies row, not from the library.
        compose.waitForText("Recent Movies")
        click("Night Chase")
        compose.waitForText("Play")
        click("Play")
        // The stream path for movie 201 is matched by prefix.
        compose.play { server.streamRequests.any { it.startsWith("/movie/alice/secret/201") } }
        // OK shows the controls (again, should they hide while the stream loads) with the timeline. Under Robolectric
        // the short tone may at times run to its end at once: Play/Pause then plays it again.
        compose.play {
            if (!compose.shows("Play/Pause")) compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
            else if (compose.shows("0:05 / 0:05")) click("Play/Pause")
            (1..4).any { compose.shows("0:0$it / 0:05") }
        }
        // Back hides the controls, then leaves the player: the position reached is kept.
        // The frames of leaving run at once, as on a device, before the app's other work resumes.
        compose.mainClock.autoAdvance = false
        repeat(2) { compose.activity.onBackPressedDispatcher.onBackPressed(); compose.mainClock.advanceTimeBy(2_000) }
        compose.mainClock.autoAdvance = true
        // The Resume label must carry the second that was reached, again 1 to 4.
        compose.waitFor { (1..4).any { compose.shows("Resume from 0:0$it") } }
        click("Resume from", substring = true)
        // More than one request for movie 201 means resuming fetched the stream again.
        compose.play { server.streamRequests.count { it.startsWith("/movie/alice/secret/201") } > 1 }
    }

    @Test
    fun aLockedCategoryOpensAfterThePin() {
        app.preferencesRepository.setPin("1234")
        // This locks Wedding Mixup's category, Comedy. The !! throws if that movie has no
        // category.
        runBlocking { app.database.categoryDao().setUserProtected(movieId("Wedding Mixup").categoryId!!, true) }
        click("Movies")
        compose.waitForText("Locked")
        click("Comedy")
        compose.enterWrongThenRightPin("1234")
        // The category's grid replaces the rows of every category.
        compose.waitFor { compose.onAllNodesWithText("Night Chase").fetchSemanticsNodes().isEmpty() }
        listOf("Wedding Mixup", "The Office Party").forEach { compose.waitForText(it) }
    }
}
