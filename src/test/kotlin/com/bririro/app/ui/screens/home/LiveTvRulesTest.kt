/*
 * Runs HomeViewModel, and in some tests HomeScreen, over an in-memory Room database and the real
 * PreferencesRepository. seed() stores one active source with category News (10), channels 1 to 3
 * all favourited, and channel 2 in the watch history. Virtual categories sit beside News: -999
 * holds the three favourites, -998 the recent channels and -1_000_000 all channels, while
 * favourite groups appear under their negated ids. Preference changes made mid-test flow into
 * uiState, which await() waits on. Every view model a test makes is cancelled in close() before
 * the database closes.
 */
package com.bririro.app.ui.screens.home

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bririro.data.local.AppDatabase
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.FavoriteGroupEntity
import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import com.bririro.domain.usecase.GetCustomCategories
import com.bririro.app.ui.screens.multiview.MultiViewManager
import com.bririro.app.ui.screens.multiview.MultiViewViewModel
import com.bririro.app.ui.screens.player.shows
import com.bririro.app.waitFor
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The virtual categories and their settings, the category order, group locks, the quick-filter match and stored reorder moves. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveTvRulesTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    /**
     * Changes made through these setters reach the view models, whose state updates in response.
     */
    private val preferences = PreferencesRepository(context)
    private val favorites = FavoriteRepositoryImpl(db.favoriteDao())

    @Before
    fun seed() = runBlocking {
        // Swapped before any view model exists, so their main-dispatcher work runs unconfined.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        db.providerDao().insert(ProviderEntity(id = 1, name = "Mine", type = ProviderType.M3U, isActive = true))
        db.categoryDao().insertAll(listOf(CategoryEntity(id = 10, providerId = 1, categoryId = 10, name = "News", type = ContentType.LIVE)))
        db.channelDao().insertAll((1..3).map { ChannelEntity(id = it.toLong(), providerId = 1, name = "Ch $it", streamUrl = "u$it", categoryId = 10, number = it) })
        (1..3).forEach { favorites.addFavorite(1, it.toLong(), ContentType.LIVE) }
        // Channel 2 is the only watched channel, so Recent holds just that one.
        db.playbackHistoryDao().insertOrUpdate(PlaybackHistoryEntity(contentId = 2, contentType = "LIVE", providerId = 1, title = "Ch 2", lastWatchedAt = 5))
    }

    /** The view models a test made: their work ends before the database closes. */
    private val viewModels = mutableListOf<HomeViewModel>()

    @After
    fun close() {
        runBlocking { viewModels.forEach { it.viewModelScope.coroutineContext.job.cancelAndJoin() } }
        db.close()
        Dispatchers.resetMain()
    }

    /**
     * categoryId reaches the view model as a string through SavedStateHandle; null preselects no
     * category.
     */
    private fun viewModel(categoryId: Long? = null) = HomeViewModel(
        context, SavedStateHandle(mapOf("categoryId" to categoryId?.toString())), db.providerDao(), db.categoryDao(), db.channelDao(),
        preferences, favorites, db.favoriteDao(), GetCustomCategories(favorites), db.playbackHistoryDao(), db.combinedM3uProfileDao()
    ).also { viewModels += it }

    /**
     * Returns the first state that meets the condition, or fails after five seconds.
     */
    private fun HomeViewModel.await(condition: (HomeUiState) -> Boolean) = runBlocking { withTimeout(5_000) { uiState.first(condition) } }

    private fun HomeUiState.categoryIds() = categories.map { it.id }

    private fun showLiveTv(vm: HomeViewModel) {
        // The multi-view model gets a factory that builds a PlayerEngine only when one is asked
        // for.
        val multiView = MultiViewViewModel(context, db.providerDao(), preferences, MultiViewManager()) { PlayerEngine(context) }
        compose.setContent { HomeScreen({}, {}, vm, multiView) }
    }

    @Test
    fun recentAndAllChannelsAreKeptOrDroppedByTheirSettings() {
        val vm = viewModel(categoryId = -998)
        // Opened from the dashboard's recent row: Recent is preselected.
        vm.await { it.selectedCategory?.id == -998L && it.filteredChannels.map { c -> c.id } == listOf(2L) }
        // Favourites and Recent lead, the source's categories follow, and All Channels comes last.
        assertEquals(listOf(-999L, -998L, 10L, -1_000_000L), vm.uiState.value.categoryIds())
        preferences.setShowRecentChannelsCategory(false)
        vm.await { it.categoryIds() == listOf(-999L, 10L, -1_000_000L) }
        preferences.setShowAllChannelsCategory(false)
        // Each setting drops or restores only its own category, and the others keep their places.
        vm.await { it.categoryIds() == listOf(-999L, 10L) }
        preferences.setShowRecentChannelsCategory(true)
        vm.await { it.categoryIds() == listOf(-999L, -998L, 10L) }
    }

    @Test
    fun sourceCategoriesFollowTheOrderChosenInSettings() {
        // Arts (11) and Weather (12) join News. With no sort mode chosen they come in name order:
        // 11, 10, 12.
        runBlocking { db.categoryDao().insertAll(listOf(11L to "Arts", 12L to "Weather").map { (id, name) -> CategoryEntity(id = id, providerId = 1, categoryId = id, name = name, type = ContentType.LIVE) }) }
        val vm = viewModel()
        vm.await { it.categoryIds() == listOf(-999L, -998L, 11L, 10L, 12L, -1_000_000L) }
        preferences.setCategorySortMode(ContentType.LIVE.name, CategorySortMode.TITLE_DESC.name)
        // TITLE_DESC reverses the names to 12, 10, 11, while the virtual categories keep their
        // places.
        vm.await { it.categoryIds() == listOf(-999L, -998L, 12L, 10L, 11L, -1_000_000L) }
    }

    @Test
    fun aLockedGroupAsksForThePin() {
        preferences.setPin("1234")
        preferences.setParentalLevel(1)
        val groupId = runBlocking { db.favoriteDao().insertGroup(FavoriteGroupEntity(providerId = 1, name = "Evening", contentType = ContentType.LIVE)) }
        val vm = viewModel()
        // What the options' "Lock Category" does once the PIN is right.
        vm.toggleCategoryLock(vm.await { s -> s.categories.any { it.id == -groupId } }.categories.single { it.id == -groupId })
        showLiveTv(vm)
        compose.waitFor { compose.shows("Evening · Locked") }
        compose.onNodeWithText("Evening · Locked").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor { compose.shows("Enter PIN") }
    }

    @Test
    fun allChannelsOffersNoGroupActions() {
        showLiveTv(viewModel())
        compose.waitFor { compose.shows("All Channels") && compose.shows("Ch 1") }
        compose.onNodeWithText("All Channels").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitFor { compose.shows("Hide from Live TV") }
        listOf("Rename", "Reorder Channels", "Delete Group").forEach { assertEquals(it, false, compose.shows(it)) }
        // Lets the dialog's opening moment pass before Cancel is pressed.
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText("Cancel").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Ch 1").performSemanticsAction(SemanticsActions.OnLongClick)
        // The channel's actions offer no All Channels group: the sidebar alone names it.
        compose.waitFor { compose.shows("Manage Ch 1") }
        assertEquals(1, compose.onAllNodesWithText("All Channels").fetchSemanticsNodes().size)
    }

    @Test
    fun aSavedFilterStaysActiveWhateverItsCaseElseTheSearchQueryMustMatchExactly() {
        val vm = viewModel()
        // The active filter is set in lowercase, and the saved filter then differs from it in
        // case.
        vm.setCategoryFilter("sports")
        preferences.setLiveTvQuickFilters(listOf("Sports"))
        // "sports" stays active because it matches the saved "Sports", whatever the case.
        vm.await { it.savedCategoryFilters == listOf("Sports") && it.activeCategoryFilter == "sports" }
        vm.setCategorySearchQuery("News")
        preferences.setLiveTvQuickFilters(listOf("News", "Sports"))
        // A search query that equals a saved filter exactly becomes the active filter.
        vm.await { it.savedCategoryFilters.size == 2 && it.activeCategoryFilter == "News" }
        vm.setCategorySearchQuery("news")
        preferences.setLiveTvQuickFilters(listOf("News"))
        // "news" differs in case from the saved "News", so no filter is active.
        vm.await { it.savedCategoryFilters == listOf("News") && it.activeCategoryFilter == null }
    }

    @Test
    fun reorderMovesAreStoredAsFavouritePositions() {
        val vm = viewModel(categoryId = -999)
        // A snapshot of the order 1, 2, 3; the moves below take their channels from it.
        val state = vm.await { it.selectedCategory?.id == -999L && !it.isLoading && it.filteredChannels.size == 3 }
        vm.enterChannelReorderMode(state.selectedCategory!!)
        // Moving channel 1 down gives 2, 1, 3, and then moving channel 3 up gives 2, 3, 1.
        vm.moveChannelDown(state.filteredChannels[0])
        vm.moveChannelUp(state.filteredChannels[2])
        // The first channel cannot move further up.
        vm.moveChannelUp(state.filteredChannels[1])
        val stored = runBlocking { withTimeout(5_000) { favorites.getFavorites(listOf(1), ContentType.LIVE).first { rows -> rows.map { it.contentId } == listOf(2L, 3L, 1L) } } }
        // The new order is stored as favourite positions 0 to 2.
        assertEquals(listOf(0, 1, 2), stored.map { it.position })
        // A fresh view model reads the stored order back.
        viewModel(categoryId = -999).await { it.filteredChannels.map { c -> c.id } == listOf(2L, 3L, 1L) }
    }
}
