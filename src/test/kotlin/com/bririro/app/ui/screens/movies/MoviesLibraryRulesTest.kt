/*
 * Builds a MoviesViewModel over an in-memory Room database and reads its uiState to check movie
 * sorts, category order, filters, manual reordering of favourites, and search. setUp seeds one M3U
 * provider, two movie categories, three movies with distinct ratings, release dates and added
 * times, two favourites and two playback history rows. The main dispatcher is swapped for an
 * UnconfinedTestDispatcher before the view model is built, so work it starts on Main runs at once.
 * After each test, close shuts the database and restores Main. shown waits for a settled state
 * that meets a test's condition and returns its movie names in order.
 */
package com.bririro.app.ui.screens.movies

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bririro.data.local.AppDatabase
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.LibraryFilterType
import com.bririro.domain.model.LibrarySortBy
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which movies and categories the library shows, and in which order. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MoviesLibraryRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val favorites = FavoriteRepositoryImpl(db.favoriteDao())
    private lateinit var viewModel: MoviesViewModel

    @Before
    fun setUp() = runBlocking {
        // This must precede the view model's construction, which is the last step of setUp.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        db.providerDao().insert(ProviderEntity(id = 1, name = "Mine", type = ProviderType.M3U, isActive = true))
        // Drama and Comedy get ids 1 and 2, both under provider 1.
        db.categoryDao().insertAll(listOf(1L to "Drama", 2L to "Comedy").map { (id, name) -> CategoryEntity(id, 1, id, name, ContentType.MOVIE) })
        // (name, category, rating, release date, added); "Zeta" was added last.
        listOf(Triple("Zeta", 1L, 8f) to ("2019-01-01" to 3000L), Triple("alpha", 2L, 6f) to ("2021-05-01" to 1000L), Triple("Mid", 2L, 9f) to ("2020-01-01" to 2000L))
            .mapIndexed { i, (a, b) -> MovieEntity(10L + i, 1, name = a.first, streamUrl = "", categoryId = a.second, rating = a.third, releaseDate = b.first, addedAt = b.second) }
            .let { db.movieDao().insertAll(it) }
        // Mid is favourited before Zeta, and the favourites filter later expects that same order.
        favorites.addFavorite(1, 12, ContentType.MOVIE)
        favorites.addFavorite(1, 10, ContentType.MOVIE)
        // "alpha" is half watched, "Zeta" was opened later but not started.
        listOf(Triple(11L, 10_000L, 500L), Triple(10L, 0L, 900L)).forEach { (id, position, watchedAt) ->
            db.playbackHistoryDao().insertOrUpdate(
                PlaybackHistoryEntity(contentId = id, contentType = "MOVIE", providerId = 1, title = "", resumePositionMs = position, lastWatchedAt = watchedAt)
            )
        }
        viewModel = MoviesViewModel(db.providerDao(), db.categoryDao(), db.movieDao(), db.playbackHistoryDao(), favorites, PreferencesRepository(context))
    }

    @After
    fun close() {
        db.close()
        Dispatchers.resetMain()
    }

    /**
     * The condition lets a test wait until its own setter has reached the state, since uiState may
     * still hold the previous one. withTimeout throws if no matching state comes within 10 s.
     */
    private fun shown(condition: (MoviesUiState) -> Boolean = { true }) = runBlocking {
        withTimeout(10_000) { viewModel.uiState.first { !it.isLoading && it.categories.isNotEmpty() && condition(it) } }.movies.map { it.name }
    }

    @Test
    fun eachSortOrdersTheMovies() {
        // The default order follows addedAt, newest first: Zeta 3000, Mid 2000, alpha 1000.
        assertEquals(listOf("Zeta", "Mid", "alpha"), shown())
        // Titles sort without regard to case, or lowercase alpha would come last. Release dates
        // run newest first: 2021, 2020, 2019. Ratings run highest first: 9, 8, 6. Recently watched
        // follows lastWatchedAt (900, then 500), with Mid, never watched, last.
        mapOf(
            LibrarySortBy.TITLE to listOf("alpha", "Mid", "Zeta"),
            LibrarySortBy.RELEASE_DATE to listOf("alpha", "Mid", "Zeta"),
            LibrarySortBy.RATING to listOf("Mid", "Zeta", "alpha"),
            LibrarySortBy.RECENTLY_WATCHED to listOf("Zeta", "alpha", "Mid")
        ).forEach { (sortBy, expected) ->
            viewModel.setSelectedLibrarySortBy(sortBy)
            assertEquals(sortBy.name, expected, shown { it.selectedLibrarySortBy == sortBy })
        }
    }

    @Test
    fun categoriesAndTheirRowsFollowTheOrderChosenInSettings() {
        // Stored by name (Comedy, Drama); the chosen order is by name, descending.
        PreferencesRepository(context).setCategorySortMode(ContentType.MOVIE.name, CategorySortMode.TITLE_DESC.name)
        val state = runBlocking { withTimeout(10_000) { viewModel.uiState.first { it.moviesByCategory.isNotEmpty() } } }
        assertEquals(listOf("Drama", "Comedy"), state.categories.map { it.name })
        assertEquals(listOf("Drama", "Comedy"), state.moviesByCategory.keys.toList())
    }

    @Test
    fun filtersAndSearchNarrowTheMoviesAndFavouritesKeepTheirOwnMovableOrder() {
        mapOf(
            LibraryFilterType.IN_PROGRESS to listOf("alpha"),
            LibraryFilterType.UNWATCHED to listOf("Mid"),
            LibraryFilterType.FAVORITES to listOf("Mid", "Zeta")
        ).forEach { (filterType, expected) ->
            viewModel.setSelectedLibraryFilterType(filterType)
            assertEquals(filterType.name, expected, shown { it.selectedLibraryFilterType == filterType })
        }
        // The favourites filter is still active, so the first movie is Mid. Moving it by 1 puts
        // Zeta first.
        viewModel.moveMovie(viewModel.uiState.value.movies.first(), 1)
        assertEquals(listOf("Zeta", "Mid"), shown { it.movies.firstOrNull()?.name == "Zeta" })
        // The upper-case query still matches Mid, so search ignores case. It applies within the
        // favourites filter.
        viewModel.setSearchQuery("MI")
        assertEquals(listOf("Mid"), shown { it.searchQuery == "MI" })
    }
}
