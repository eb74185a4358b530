/*
 * End-to-end Robolectric tests that launch MainActivity and add an Xtream source from a
 * ProviderServer through the setup screen. They then drive live TV, timeshift, movie resume and
 * the episode picker with keys and semantic clicks. The server records every stream path it is
 * asked for, so playback is proven by finding the expected path in streamRequests. The play helper
 * is the one wait loop: it settles Compose, checks a condition and otherwise advances the paused
 * main looper. The shows helper reads the semantics tree without throwing when nothing matches.
 */
package com.bririro.app.ui.screens.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.bririro.app.BririroApplication
import com.bririro.app.MainActivity
import com.bririro.app.testApp
import com.bririro.app.ui.screens.dashboard.DashboardHomeSection
import com.bririro.app.waitForText
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.domain.model.ContentType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.providerserver.ProviderServer

/** Lets the app and its player run, advancing the clock the player's thread waits on, until [condition] holds. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.play(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    // Real time bounds the wait, while the looper clock moves only in the 50 ms steps below.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        waitForIdle()
        // The condition is checked before the deadline, so a condition that holds on the last pass
        // still returns. Conditions can also act, as the callers' key and Back presses do, and
        // they run again on every pass.
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Condition not met within $timeoutMillis ms" }
        // Moves the main looper's clock 50 ms per pass, which fires player timers. The real sleep
        // lets the player's own threads and the server make progress.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

/**
 * Matches exact text unless substring is set. Going through onAllNodes means no match, or many
 * matches, gives false or true instead of throwing as a single-node finder would.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

/** Adds the stand-in's Xtream source through the setup screen and waits for its dashboard. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.addSource(server: ProviderServer): BririroApplication {
    val app = testApp()
    // The server's DNS URL is set before the form is saved, so the setup flow talks to this
    // server.
    app.dnsConfigManager.setApiUrl(server.dnsUrl)
    waitForText("Add Source")
    onNodeWithText("Add Source").performClick()
    waitForText("Local Panel")
    // Semantic OnClick fires the node's handler directly, without a touch at its on-screen
    // position.
    onNodeWithText("Local Panel").performSemanticsAction(SemanticsActions.OnClick)
    onNodeWithContentDescription("Name").performTextInput("Home Panel")
    onNodeWithContentDescription("Username").performTextInput("alice")
    onNodeWithContentDescription("Password").performTextInput("secret")
    onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
    // Night Chase comes from the server's catalogue, so its appearance shows that the dashboard
    // has loaded synced content.
    waitForText("Night Chase")
    return app
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = ProviderServer.fromResource().apply { start() }

    @After
    fun stop() = server.stop()

    /** Adds the source, makes News One a favourite and opens it from the dashboard's favourites. */
    private fun playFavouriteNewsOne() {
        val app = compose.addSource(server)
        runBlocking {
            // single throws unless exactly one provider exists: the one addSource just saved.
            val provider = app.database.providerDao().getAllSync().single()
            val news = app.database.categoryDao().getByProviderAndType(provider.id, ContentType.LIVE.name).first().first { it.name == "News" }
            val newsOne = app.database.channelDao().getByCategory(provider.id, news.id).first().first { it.name == "News One" }
            app.favoriteRepository.addFavorite(provider.id, newsOne.id, ContentType.LIVE)
        }
        compose.play { compose.onAllNodes(hasContentDescription("News One")).fetchSemanticsNodes().isNotEmpty() }
        // Several nodes can carry the channel's description. Only clickable ones are kept, and the
        // first of them is opened.
        compose.onAllNodes(hasContentDescription("News One") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aFavouriteChannelPlaysZapsAndBackLeaves() {
        playFavouriteNewsOne()

        // The player shows the channel and the programme on air, and plays the channel's stream.
        compose.play { compose.shows("News One") && compose.shows("Business Hour", substring = true) }
        // The stream path for channel 101 shows that the player actually requested the channel's
        // stream, not just that the screen drew it.
        compose.play { "/live/alice/secret/101.ts" in server.streamRequests }

        // Channel up zaps to the next channel of its category.
        compose.onRoot().performKeyInput { pressKey(Key.ChannelUp) }
        // Channel up leads to channel 102 in the same category. The name and its stream request
        // are waited for together.
        compose.play { compose.shows("World News") && "/live/alice/secret/102.ts" in server.streamRequests }
        compose.play { compose.shows("Café Culture", substring = true) }

        // Back closes the channel banner first, then leaves the player.
        compose.play {
            // Back is pressed inside the condition, so every pass presses again until the
            // dashboard's Favorite Channels heading shows. The first press only closes the banner.
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
            compose.shows("Favorite Channels")
        }
    }

    @Test
    fun aLiveChannelWithTimeshiftPausesAndComesBackToLive() {
        // The Timeshift Depth setting's choice turns timeshift on.
        (compose.activity.application as BririroApplication).preferencesRepository.setTimeshiftDepth(30)
        playFavouriteNewsOne()
        compose.play { "/live/alice/secret/101.ts" in server.streamRequests }
        compose.onRoot().performKeyInput { pressKey(Key.Menu) }
        compose.play { compose.shows("Pause Live") }
        compose.onNodeWithText("Pause Live").performSemanticsAction(SemanticsActions.OnClick)
        // The behind-live label appears only while paused and uses an m:ss duration. The wait
        // needs the exact text 0:02.
        compose.play { compose.shows("0:02 behind live") }
        compose.onNodeWithText("Live").performSemanticsAction(SemanticsActions.OnClick)
        // Live returns to the live edge: Pause Live is offered again and no behind-live label
        // remains. The substring check means any duration counts.
        compose.play { compose.shows("Pause Live") && !compose.shows("behind live", substring = true) }
    }

    @Test
    fun continueWatchingAMovieResumesAtItsSavedPosition() {
        val app = compose.addSource(server)
        runBlocking {
            val provider = app.database.providerDao().getAllSync().single()
            val movie = app.database.movieDao().getRecent(provider.id, 10).first().first { it.name == "Night Chase" }
            // A history row with 3 000 ms of 60 000 ms watched puts the movie in Continue Watching
            // with a saved position.
            app.database.playbackHistoryDao().insertOrUpdate(
                PlaybackHistoryEntity(
                    contentId = movie.id, contentType = ContentType.MOVIE.name, providerId = provider.id, title = movie.name,
                    streamUrl = movie.streamUrl, resumePositionMs = 3_000L, totalDurationMs = 60_000L, lastWatchedAt = System.currentTimeMillis()
                )
            )
        }
        compose.play {
            // The Continue Watching section may not be composed yet, and scrolling to its key
            // brings it in. runCatching swallows the failure while no scrollable node or key
            // exists, and the next pass tries again.
            runCatching { compose.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey(DashboardHomeSection.CONTINUE_WATCHING) }
            compose.shows("Continue Watching")
        }
        // Keeps clickable nodes that have the title as text but not as content description, and
        // opens the first one that remains.
        compose.onAllNodes(hasText("Night Chase") and hasClickAction() and !hasContentDescription("Night Chase"))
            .onFirst().performSemanticsAction(SemanticsActions.OnClick)

        // 3 000 ms is formatted as 0:03 in the resume prompt.
        compose.play { compose.shows("Resume from 0:03?") }
        // startsWith accepts any extension after the movie's id 201.
        compose.play { server.streamRequests.any { it.startsWith("/movie/alice/secret/201") } }
        compose.onNodeWithText("Resume").performSemanticsAction(SemanticsActions.OnClick)
        compose.play { !compose.shows("Resume from 0:03?") }
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        // The timeline starts at the saved position, not at the start.
        var seconds: Int? = null
        compose.play {
            // From text such as 0:04 / 0:05, the part before " /" is 0:04 and the part after the
            // colon is 04, giving 4. Only the seconds are kept, which is enough because the total
            // is 0:05.
            seconds = compose.onAllNodes(hasText(" / 0:05", substring = true)).fetchSemanticsNodes().firstOrNull()
                ?.config?.getOrNull(SemanticsProperties.Text)?.joinToString()?.substringBefore(" /")?.substringAfter(':')?.toIntOrNull()
            seconds != null
        }
        // Any value of 3 or more shows that playback went on from the saved three seconds instead
        // of from 0:00.
        assertTrue("timeline at 0:$seconds", seconds!! >= 3)
    }

    @Test
    fun anEpisodePlaysAndTheEpisodePickerPlaysAnother() {
        val app = compose.addSource(server)
        // The series part of the catalogue can land a moment after the movies.
        compose.play { runBlocking { app.database.seriesDao().countByProvider(app.database.providerDao().getAllSync().single().id) > 0 } }
        runBlocking {
            val provider = app.database.providerDao().getAllSync().single()
            val series = app.database.seriesDao().getRecent(provider.id, 10).first().first { it.name == "The Long Road" }
            // Episode 3011 as season 1, episode 1 puts an S1 E1 entry on the dashboard that
            // resumes at one second.
            app.database.playbackHistoryDao().insertOrUpdate(
                PlaybackHistoryEntity(
                    contentId = 3011, contentType = ContentType.SERIES_EPISODE.name, providerId = provider.id, title = series.name,
                    streamUrl = "${server.baseUrl}/series/alice/secret/3011.mp4", resumePositionMs = 1_000L, totalDurationMs = 60_000L,
                    lastWatchedAt = System.currentTimeMillis(), seriesId = series.id, seasonNumber = 1, episodeNumber = 1
                )
            )
        }
        compose.play {
            runCatching { compose.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey(DashboardHomeSection.CONTINUE_WATCHING) }
            compose.shows("S1 E1")
        }
        compose.onNodeWithText("S1 E1").performClick()
        compose.play { "/series/alice/secret/3011.mp4" in server.streamRequests }
        // Start Over declines the saved one-second position.
        compose.onNodeWithText("Start Over").performSemanticsAction(SemanticsActions.OnClick)

        // Up opens the episode picker; choosing an episode there plays it.
        compose.play { !compose.shows("Start Over") }
        // Until the series' episodes are in, Up shows the controls instead (Back hides them again).
        compose.play {
            // Each pass does one thing. It stops once the season 1, episode 2 row is up, presses
            // Back to hide the controls if they opened instead, and otherwise presses Up again.
            when {
                // Matches exact text, including the two spaces after the episode number.
                compose.shows("E2  The Long Road - S01E02") -> true
                compose.shows("Play/Pause") -> false.also { compose.activity.onBackPressedDispatcher.onBackPressed() }
                else -> false.also { compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) } }
            }
        }
        // The playing episode's season is chosen; the season row above shows another season's episodes instead.
        assertFalse(compose.shows("E1  The Long Road - S02E01"))
        // Choosing Season 2 swaps the listed episodes. The wait checks that season 2's first
        // episode shows and that season 1's second has gone.
        compose.onNodeWithText("Season 2").performSemanticsAction(SemanticsActions.OnClick)
        compose.play { compose.shows("E1  The Long Road - S02E01") && !compose.shows("E2  The Long Road - S01E02") }
        compose.onNodeWithText("E1  The Long Road - S02E01").performSemanticsAction(SemanticsActions.OnClick)
        // The request for episode 3013's stream shows that the picked episode is what plays.
        compose.play { server.streamRequests.any { it.startsWith("/series/alice/secret/3013") } }
    }
}
