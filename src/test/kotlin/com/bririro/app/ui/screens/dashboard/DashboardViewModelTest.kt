/*
 * Builds a DashboardViewModel over an in-memory Room database and seeds it with two sources,
 * categories, channels, movies, watch history and favourites. It waits for the first UI state in
 * which recent movies, favourite channels and continue watching are all filled. The assertions
 * then fix which sections appear, in what order, with what limits and counts. They also check that
 * only the active source's rows count. The main dispatcher is swapped for an unconfined test
 * dispatcher before each test and restored afterwards, so the view model's main-dispatcher work
 * runs at once.
 */
package com.bririro.app.ui.screens.dashboard

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bririro.data.local.AppDatabase
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.remote.m3u.PlaylistFetcher
import com.bririro.data.remote.stalker.StalkerClient
import com.bririro.data.remote.xtream.XtreamClient
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.SyncMetadataRepositoryImpl
import com.bririro.data.security.CredentialCipher
import com.bririro.data.sync.SyncManager
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What each dashboard section holds, in which order and how many, from the active source's data. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DashboardViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each test instance gets a fresh in-memory database, which close() shuts.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()

    @Before
    fun main() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun close() {
        db.close()
        Dispatchers.resetMain()
    }

    /**
     * SyncManager is built with real network clients, but this test writes all of its data
     * straight into the database.
     */
    private fun viewModel(): DashboardViewModel {
        val http = OkHttpClient()
        val metadata = SyncMetadataRepositoryImpl(db.syncMetadataDao())
        return DashboardViewModel(
            db.providerDao(), db.channelDao(), db.categoryDao(), db.movieDao(), db.seriesDao(),
            db.playbackHistoryDao(), db.recordingScheduleDao(), FavoriteRepositoryImpl(db.favoriteDao()),
            SyncManager(context, db, XtreamClient(http), StalkerClient(http), PlaylistFetcher(http), CredentialCipher(context), metadata)
        )
    }

    /**
     * Every row belongs to source 1, and position and duration default to 0.
     */
    private fun history(contentId: Long, type: ContentType, watchedAt: Long, position: Long = 0, duration: Long = 0) =
        PlaybackHistoryEntity(
            contentId = contentId, contentType = type.name, providerId = 1, title = "item $contentId",
            resumePositionMs = position, totalDurationMs = duration, lastWatchedAt = watchedAt
        )

    @Test
    fun sectionsHoldTheActiveSourcesItemsNewestFirstWithinTheirLimits() = runBlocking {
        db.providerDao().insert(ProviderEntity(id = 1, name = "Mine", type = ProviderType.M3U, isActive = true))
        // Source 2 is inactive, so its channel 99 must not add to the live count of 30.
        db.providerDao().insert(ProviderEntity(id = 2, name = "Other", type = ProviderType.M3U))
        // Ten live categories with positions 1 to 10; only the first eight reach the shortcuts.
        db.categoryDao().insertAll((1..10).map { CategoryEntity(id = it.toLong(), providerId = 1, categoryId = it.toLong(), name = "Cat $it", type = ContentType.LIVE, position = it) })
        db.channelDao().insertAll((1..30).map { ChannelEntity(id = it.toLong(), providerId = 1, name = "Ch $it", streamUrl = "u$it", categoryId = 1) })
        db.channelDao().insertAll(listOf(ChannelEntity(id = 99, providerId = 2, name = "Elsewhere", streamUrl = "x")))
        // addedAt grows with the id, so newest first within the limit of twenty gives 25 down to
        // 6.
        db.movieDao().insertAll((1..25).map { MovieEntity(id = it.toLong(), providerId = 1, name = "Movie $it", streamUrl = "m$it", addedAt = it * 1000L) })
        // 25 watched channels (ids 1..25, the later id watched later).
        (1..25).forEach { db.playbackHistoryDao().insertOrUpdate(history(it.toLong(), ContentType.LIVE, watchedAt = it * 10L)) }
        // 60_000 of 100_000 gives progress 0.6, which keeps movie 500 in continue watching.
        db.playbackHistoryDao().insertOrUpdate(history(500, ContentType.MOVIE, watchedAt = 900, position = 60_000, duration = 100_000))
        // 96_000 of 100_000 is 96%, which counts as finished, so the movie is left out.
        db.playbackHistoryDao().insertOrUpdate(history(501, ContentType.MOVIE, watchedAt = 950, position = 96_000, duration = 100_000))
        // The episode has no duration but a position of 1_000, so it still counts as started. It
        // sorts after movie 500 because it was watched earlier (800 against 900).
        db.playbackHistoryDao().insertOrUpdate(history(502, ContentType.SERIES_EPISODE, watchedAt = 800, position = 1_000))
        // A position of 0 means it was never started, so it is left out even though it was watched
        // last.
        db.playbackHistoryDao().insertOrUpdate(history(503, ContentType.MOVIE, watchedAt = 990))
        FavoriteRepositoryImpl(db.favoriteDao()).run {
            addFavorite(1, 7, ContentType.LIVE)
            addFavorite(1, 3, ContentType.LIVE)
        }

        // Waits up to ten seconds for a state in which all three asynchronously filled lists are
        // non-empty.
        val state = withTimeout(10_000) { viewModel().uiState.first { it.recentMovies.isNotEmpty() && it.favoriteChannels.isNotEmpty() && it.continueWatching.isNotEmpty() } }

        // With no series stored, no series section appears in the list.
        assertEquals(
            listOf(
                DashboardHomeSection.LIVE_SHORTCUTS, DashboardHomeSection.FAVORITE_CHANNELS, DashboardHomeSection.RECENT_CHANNELS,
                DashboardHomeSection.CONTINUE_WATCHING, DashboardHomeSection.RECENT_MOVIES
            ),
            state.sections
        )
        // All channels, then the first eight live categories.
        assertEquals(listOf(-1_000_000L) + (1L..8L).toList(), state.liveShortcuts.map { it.categoryId })
        // Favourites in the order they were added.
        assertEquals(listOf(7L, 3L), state.favoriteChannels.map { it.id })
        // Twenty recent channels, the last watched first; a favourite among them is marked.
        assertEquals((25L downTo 6L).toList(), state.recentChannels.map { it.id })
        // Favourite 3 is not among the twenty most recent channels, so only 7 is marked.
        assertEquals(listOf(7L), state.recentChannels.filter { it.isFavorite }.map { it.id })
        // Started and unfinished only: the 96% movie counts as finished, the unstarted one is left out.
        assertEquals(listOf(500L, 502L), state.continueWatching.map { it.history.contentId })
        assertEquals(0.6f, state.continueWatching.first().progress)
        assertEquals((25L downTo 6L).toList(), state.recentMovies.map { it.id })
        assertEquals(Triple(30, 25, 0), Triple(state.liveChannelCount, state.movieCount, state.seriesCount))
    }
}
