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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which movies the library shows and in which order, and which categories are locked. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MoviesLibraryRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val preferences = PreferencesRepository(context)
    private val favorites = FavoriteRepositoryImpl(db.favoriteDao())
    private lateinit var viewModel: MoviesViewModel

    @Before
    fun setUp() = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        db.providerDao().insert(ProviderEntity(id = 1, name = "Mine", type = ProviderType.M3U, isActive = true))
        db.categoryDao().insertAll(
            listOf(
                CategoryEntity(id = 1, providerId = 1, categoryId = 1, name = "Drama", type = ContentType.MOVIE, isUserProtected = true),
                CategoryEntity(id = 2, providerId = 1, categoryId = 2, name = "Comedy", type = ContentType.MOVIE, position = 1)
            )
        )
        db.movieDao().insertAll(
            listOf(
                MovieEntity(id = 10, providerId = 1, name = "Zeta", streamUrl = "z", categoryId = 1, rating = 8f, releaseDate = "2019-01-01", addedAt = 3000),
                MovieEntity(id = 11, providerId = 1, name = "alpha", streamUrl = "a", categoryId = 2, rating = 6f, releaseDate = "2021-05-01", addedAt = 1000),
                MovieEntity(id = 12, providerId = 1, name = "Mid", streamUrl = "m", categoryId = 2, rating = 9f, releaseDate = "2020-01-01", addedAt = 2000)
            )
        )
        favorites.addFavorite(1, 12, ContentType.MOVIE)
        favorites.addFavorite(1, 10, ContentType.MOVIE)
        listOf(Triple(11L, 10_000L, 500L), Triple(10L, 0L, 900L)).forEach { (id, position, watchedAt) ->
            db.playbackHistoryDao().insertOrUpdate(
                PlaybackHistoryEntity(contentId = id, contentType = ContentType.MOVIE.name, providerId = 1, title = "t", resumePositionMs = position, lastWatchedAt = watchedAt)
            )
        }
        viewModel = MoviesViewModel(
            db.providerDao(), db.categoryDao(), db.movieDao(), db.playbackHistoryDao(), favorites, db.favoriteDao(), preferences
        )
    }

    @After
    fun close() {
        db.close()
        Dispatchers.resetMain()
    }

    private fun shown(condition: (MoviesUiState) -> Boolean = { true }) = runBlocking {
        withTimeout(10_000) { viewModel.uiState.first { !it.isLoading && it.categories.isNotEmpty() && condition(it) } }.movies.map { it.name }
    }

    @Test
    fun eachSortOrdersTheMovies() {
        assertEquals(listOf("Zeta", "Mid", "alpha"), shown())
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
    fun filtersSearchAndCategoryNarrowTheMovies() {
        mapOf(
            LibraryFilterType.FAVORITES to listOf("Mid", "Zeta"),
            LibraryFilterType.IN_PROGRESS to listOf("alpha"),
            LibraryFilterType.UNWATCHED to listOf("Mid")
        ).forEach { (filterType, expected) ->
            viewModel.setSelectedLibraryFilterType(filterType)
            assertEquals(filterType.name, expected, shown { it.selectedLibraryFilterType == filterType })
        }
        viewModel.setSelectedLibraryFilterType(LibraryFilterType.ALL)
        viewModel.selectCategory("Comedy")
        assertEquals(listOf("Mid", "alpha"), shown { it.selectedCategory == "Comedy" && it.selectedLibraryFilterType == LibraryFilterType.ALL })
        viewModel.setSearchQuery("MI")
        assertEquals(listOf("Mid"), shown { it.searchQuery == "MI" })
    }

    @Test
    fun movingAFavouriteSwapsItWithItsNeighbour() {
        viewModel.setSelectedLibraryFilterType(LibraryFilterType.FAVORITES)
        assertEquals(listOf("Mid", "Zeta"), shown { it.canReorder })
        viewModel.moveMovie(viewModel.uiState.value.movies.first(), 1)
        assertEquals(listOf("Zeta", "Mid"), shown { it.movies.firstOrNull()?.name == "Zeta" })
    }

    @Test
    fun aProtectedCategoryIsLockedOnlyWhileAPinIsSetUntilUnlocked() {
        assertTrue(runBlocking { withTimeout(10_000) { viewModel.uiState.first { it.categories.isNotEmpty() } } }.lockedCategoryIds.isEmpty())
        preferences.setPin("1234")
        assertEquals(setOf(1L), runBlocking { withTimeout(10_000) { viewModel.uiState.first { it.pin == "1234" } } }.lockedCategoryIds)
        assertFalse(viewModel.verifyPin("0000"))
        assertTrue(viewModel.verifyPin("1234"))
        viewModel.unlockCategory(1)
        assertTrue(runBlocking { withTimeout(10_000) { viewModel.uiState.first { 1L in it.unlockedCategoryIds } } }.lockedCategoryIds.isEmpty())
    }
}
