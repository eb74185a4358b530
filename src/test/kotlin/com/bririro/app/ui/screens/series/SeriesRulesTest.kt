/*
 * Checks the rules of the series screens: how seasons and episodes are ordered, PIN-locked
 * categories, reordering favourites, and season numbers for portal episodes. Most tests write one
 * provider, two series categories, two series and four episodes straight into the database through
 * store, then drive MainActivity with no server answering. The last test instead syncs a portal
 * series from a running ProviderServer and reads the stored episodes back. texts collects the
 * shown text of matching nodes in tree order, so order checks see what the screen lists.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.semantics.SemanticsProperties
import com.bririro.app.MainActivity
import com.bririro.app.enterWrongThenRightPin
import com.bririro.app.testApp
import com.bririro.app.waitForData
import com.bririro.app.waitForText
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.EpisodeEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.SeriesEntity
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.providerserver.ProviderServer

/** The rules the series screens rest on, from a source stored in the database (its server unreachable). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class SeriesRulesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Drama Series (position 0, id 1) holds The Long Road (id 10), and Comedy Series (position 1)
     * holds Office Days. All four episodes belong to series 10, with id season * 10 + episode, so
     * season 2 episode 1 gets id 21. The block returns the provider id.
     */
    private fun store(protectedDrama: Boolean = false) = runBlocking {
        val db = testApp().database
        val pid = db.providerDao().insert(ProviderEntity(name = "Home Panel", type = ProviderType.XTREAM_CODES, serverUrl = "http://127.0.0.1:9", username = "alice", isActive = true))
        db.categoryDao().insertAll(
            listOf(
                CategoryEntity(1, pid, 20, "Drama Series", ContentType.SERIES, isUserProtected = protectedDrama, position = 0),
                CategoryEntity(2, pid, 21, "Comedy Series", ContentType.SERIES, position = 1)
            )
        )
        db.seriesDao().insertAll(listOf(SeriesEntity(10, pid, 301, "The Long Road", categoryId = 1), SeriesEntity(11, pid, 302, "Office Days", categoryId = 2)))
        // Stored out of order: the detail shows seasons and episodes by number.
        db.episodeDao().insertAll(
            listOf(2 to 2, 1 to 2, 2 to 1, 1 to 1).map { (season, episode) ->
                EpisodeEntity(season * 10L + episode, pid, 10, season, episode, "Part $season.$episode", streamUrl = "http://127.0.0.1:9/$season/$episode")
            }
        )
        pid
    }

    /**
     * Finds nodes whose text contains the prefix anywhere, then keeps only those whose joined Text
     * starts with it. Nodes without Text give null and are dropped, and a title with the prefix
     * only in its middle is left out.
     */
    private fun texts(prefix: String) = compose.onAllNodes(hasText(prefix, substring = true)).fetchSemanticsNodes()
        .mapNotNull { node -> node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString()?.takeIf { it.startsWith(prefix) } }

    @Test
    fun seasonsAndEpisodesComeInNumberOrderAndStayWhenTheSourceFails() {
        store()
        compose.waitForText("Series")
        compose.onNodeWithText("Series").performClick()
        compose.waitForText("The Long Road")
        compose.onNodeWithText("The Long Road").performClick()
        compose.waitForText("Season 2")
        // Season 1 comes first and its episodes are shown, though season 2 was inserted first.
        assertEquals(listOf("Season 1", "Season 2"), texts("Season "))
        assertEquals(listOf("E1 Part 1.1", "E2 Part 1.2"), texts("E"))
        compose.onNodeWithText("Season 2").performClick()
        compose.waitForText("E1 Part 2.1")
        // Choosing Season 2 swaps the list for that season's episodes in number order.
        assertEquals(listOf("E1 Part 2.1", "E2 Part 2.2"), texts("E"))
    }

    @Test
    fun aLockedCategoryAsksForThePin() {
        testApp().preferencesRepository.setPin("1234")
        store(protectedDrama = true)
        compose.waitForText("Series")
        compose.onNodeWithText("Series").performClick()
        compose.waitForText("Drama Series")
        // Drama Series is at position 0, so the first See All belongs to it and is the locked one.
        compose.onAllNodesWithText("See All").onFirst().performClick()
        compose.enterWrongThenRightPin("1234")
        compose.waitForText("All Categories")
        compose.waitForText("The Long Road")
        // The opened view holds only the Drama category, so the Comedy series is absent.
        assertEquals(0, compose.onAllNodesWithText("Office Days").fetchSemanticsNodes().size)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aSeriesMovedInReorderModeKeepsItsNewPlace() {
        val pid = store()
        val app = testApp()
        runBlocking {
            // A second Drama series. It becomes a favourite after series 10, so the stored order
            // starts as [10, 12].
            app.database.seriesDao().insertAll(listOf(SeriesEntity(12, pid, 303, "Night Shift", categoryId = 1)))
            listOf(10L, 12L).forEach { app.favoriteRepository.addFavorite(pid, it, ContentType.SERIES) }
        }
        compose.waitForText("Series")
        compose.onNodeWithText("Series").performClick()
        compose.waitForText("Favorites")
        // More than one node reads Favorites, and the first is clicked.
        compose.onAllNodesWithText("Favorites").onFirst().performClick()
        compose.waitForText("See All")
        compose.onNodeWithText("See All").performClick()
        compose.waitForText("Options")
        compose.onNodeWithText("Options").performClick()
        compose.waitForText("Reorder Channels")
        // Moves the test clock 600 ms before Reorder Channels is clicked.
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText("Reorder Channels").performClick()
        // OK holds the series, the D-pad moves it.
        compose.onNodeWithText("The Long Road").performClick().requestFocus().performKeyInput { pressKey(Key.DirectionRight) }
        // One press to the right moves The Long Road past Night Shift, so the stored favourite
        // order goes from [10, 12] to [12, 10].
        compose.waitForData { app.favoriteRepository.getFavorites(listOf(pid), ContentType.SERIES).first().map { it.contentId } == listOf(12L, 10L) }
    }

    @Test
    fun aPortalSeriesGetsItsSeasonsWithTheNumbersItsLinksTake() {
        // The server is started and stopped inside this test only; the other tests here run
        // without one.
        val server = ProviderServer.fromResource().apply { start() }
        val db = testApp().database
        val episodes = runBlocking {
            val pid = db.providerDao().insert(
                ProviderEntity(name = "Portal", type = ProviderType.STALKER_PORTAL, serverUrl = server.stalkerPortalUrl, stalkerMacAddress = "00:1A:79:00:00:01")
            )
            db.seriesDao().insertAll(listOf(SeriesEntity(10, pid, 301, "The Long Road")))
            // Syncs series 10 from the portal, then reads its stored episodes.
            testApp().syncManager.syncSeriesEpisodes(10)
            db.episodeDao().getBySeries(10).first()
        }
        // Season numbers are kept as they come, while episode numbers run on across seasons: the
        // second season's episodes are 3 and 4, not 1 and 2.
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 3, 2 to 4), episodes.map { it.seasonNumber to it.episodeNumber })
        // The last episode's link is the portal's series path under the series' provider id 301,
        // with an ffmpeg prefix.
        assertEquals("ffmpeg ${server.baseUrl}/stalker_portal/series/301", episodes.last().streamUrl)
        server.stop()
    }
}
