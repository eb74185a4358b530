/*
 * Builds the movie screen's state by joining a database-backed library with the user's choices.
 * library follows the active provider and rebuilds a snapshot whenever its categories, movies,
 * favourites, history or hidden set change. controls holds only what the user picked. uiState
 * combines both with the PIN and view mode, deriving locks, the filtered and sorted movies, rows
 * and counts. Mutators therefore only edit controls or write to a DAO or repository, and the
 * result returns through uiState; the derived fields stored in controls are always overwritten.
 */
package com.bririro.app.ui.screens.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.ui.model.VodViewMode
import com.bririro.app.ui.model.inSortOrder
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.mapper.toDomain
import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.inFavoriteOrder
import com.bririro.domain.model.LibraryFilterType
import com.bririro.domain.model.LibrarySortBy
import com.bririro.domain.model.Movie
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.repository.FavoriteRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The movie library. [selectedCategory] is a category name, null for all categories (shown as
 * rows until a search is typed); [movies] is the grid, [moviesByCategory] the rows, both filtered
 * and sorted, the grid in one column when [isListView] (the Library View setting). A category is
 * locked while a PIN is set, it is adult or user-protected, and it was not unlocked in this session.
 */
data class MoviesUiState(
    val isLoading: Boolean = true,
    val categories: List<Category> = emptyList(),
    val categoryCounts: Map<Long, Int> = emptyMap(),
    val selectedCategory: String? = null,
    val movies: List<Movie> = emptyList(),
    val moviesByCategory: Map<String, List<Movie>> = emptyMap(),
    val visibleCount: Int = MoviesViewModel.PAGE_SIZE,
    val searchQuery: String = "",
    val selectedLibraryFilterType: LibraryFilterType = LibraryFilterType.ALL,
    val selectedLibrarySortBy: LibrarySortBy = LibrarySortBy.DEFAULT,
    val isReorderMode: Boolean = false,
    val dialogMovie: Movie? = null,
    val categoryForOptions: Category? = null,
    val pin: String = "",
    val unlockedCategoryIds: Set<Long> = emptySet(),
    val lockedCategoryIds: Set<Long> = emptySet(),
    val isListView: Boolean = false
) {
    /** Favourites can be reordered where they show in their own order. */
    val canReorder: Boolean
        get() = selectedLibraryFilterType == LibraryFilterType.FAVORITES && selectedLibrarySortBy == LibrarySortBy.DEFAULT
}

/**
 * The opt-in is needed because flatMapLatest is an experimental kotlinx.coroutines API.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MoviesViewModel(
    providerDao: ProviderDao,
    private val categoryDao: CategoryDao,
    movieDao: MovieDao,
    playbackHistoryDao: PlaybackHistoryDao,
    private val favoriteRepository: FavoriteRepository,
    preferencesRepository: PreferencesRepository
) : ViewModel() {
    /**
     * Holds one consistent snapshot. Hidden categories and their movies are removed, each movie
     * carries its category name and favourite flag, and history holds movie entries keyed by
     * content id.
     */
    private class Library(
        val categories: List<Category>,
        val movies: List<Movie>,
        val favorites: List<Favorite>,
        val history: Map<Long, PlaybackHistory>
    )

    /**
     * Only user choices live here. Its data fields stay at their defaults and are replaced in
     * uiState.
     */
    private val controls = MutableStateFlow(MoviesUiState())

    /**
     * flatMapLatest drops the old provider's queries when the active provider changes. Having no
     * provider emits an empty library instead of nothing, so uiState still leaves its loading
     * state.
     */
    private val library = providerDao.getActive().flatMapLatest { provider ->
        if (provider == null) return@flatMapLatest flowOf(Library(emptyList(), emptyList(), emptyList(), emptyMap()))
        combine(
            categoryDao.getByProviderAndType(provider.id, ContentType.MOVIE.name).map { rows -> rows.map { it.toDomain() } }.inSortOrder(preferencesRepository, ContentType.MOVIE),
            movieDao.getByProvider(provider.id),
            favoriteRepository.getFavorites(listOf(provider.id), ContentType.MOVIE),
            playbackHistoryDao.getByProvider(provider.id),
            preferencesRepository.observeHiddenCategories()
        ) { categories, movies, favorites, history, hidden ->
            val domainCategories = categories.filter { it.id !in hidden }
            // A movie whose categoryId is null or not among these categories gets a null
            // categoryName. It then appears under All but in no category's grid.
            val names = domainCategories.associate { it.id to it.name }
            val favoriteIds = favorites.map { it.contentId }.toSet()
            Library(
                categories = domainCategories,
                movies = movies.filter { it.categoryId !in hidden }.map { it.toDomain().copy(categoryName = names[it.categoryId], isFavorite = it.id in favoriteIds) },
                favorites = favorites,
                history = history.filter { it.contentType == ContentType.MOVIE.name }.associate { it.contentId to it.toDomain() }
            )
        }
    }

    /**
     * Recomputed from scratch on any change. With a PIN set, adult or user-protected categories
     * are locked until unlocked for the session; example: category 7 adult, unlocked {} gives
     * locked {7}, and after unlockCategory(7) it gives {}. WhileSubscribed(5_000) keeps the
     * upstream alive five seconds after the last collector leaves.
     */
    val uiState: StateFlow<MoviesUiState> = combine(library, controls, preferencesRepository.observePin(), preferencesRepository.observeVodViewMode()) { lib, state, pin, viewMode ->
        val locked = if (pin.isEmpty()) emptySet() else lib.categories
            .filter { (it.isAdult || it.isUserProtected) && it.id !in state.unlockedCategoryIds }.map { it.id }.toSet()
        // The search is trimmed, case-insensitive and matches anywhere in the name, and it runs
        // after arrange, so the chosen order is kept. Example: " the " matches "Then".
        val shown = arrange(lib, state).filter { state.searchQuery.isBlank() || it.name.contains(state.searchQuery.trim(), ignoreCase = true) }
        // The grid filters by category name and the rows by category id. Counts use lib.movies, so
        // they ignore the filter type and the search.
        state.copy(
            isLoading = false,
            categories = lib.categories,
            categoryCounts = lib.movies.groupingBy { it.categoryId ?: 0L }.eachCount(),
            movies = state.selectedCategory?.let { name -> shown.filter { it.categoryName == name } } ?: shown,
            moviesByCategory = lib.categories.associate { c -> c.name to shown.filter { it.categoryId == c.id } }.filterValues { it.isNotEmpty() },
            categoryForOptions = state.categoryForOptions?.let { c -> lib.categories.find { it.id == c.id } },
            pin = pin,
            lockedCategoryIds = locked,
            isListView = viewMode == VodViewMode.LIST.name
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MoviesUiState())

    /** The library's movies with the filter type and sort order applied. */
    private fun arrange(lib: Library, state: MoviesUiState): List<Movie> {
        // A movie with a history entry but a resume position of 0 is neither in progress nor
        // unwatched.
        val filtered = lib.movies.filter { movie ->
            when (state.selectedLibraryFilterType) {
                LibraryFilterType.ALL -> true
                LibraryFilterType.FAVORITES -> movie.isFavorite
                LibraryFilterType.IN_PROGRESS -> (lib.history[movie.id]?.resumePositionMs ?: 0L) > 0L
                LibraryFilterType.UNWATCHED -> movie.id !in lib.history
            }
        }
        return when (state.selectedLibrarySortBy) {
            LibrarySortBy.DEFAULT -> if (state.selectedLibraryFilterType == LibraryFilterType.FAVORITES) filtered.inFavoriteOrder(lib.favorites) { it.id } else filtered
            LibrarySortBy.TITLE -> filtered.sortedBy { it.name.lowercase() }
            // Values are compared as strings, newest first when dates are written year first. A
            // movie with neither a date nor a year sorts last. sortedByDescending is stable, so
            // ties keep the earlier order.
            LibrarySortBy.RELEASE_DATE -> filtered.sortedByDescending { it.releaseDate ?: it.year.orEmpty() }
            LibrarySortBy.RATING -> filtered.sortedByDescending { it.rating ?: 0f }
            LibrarySortBy.RECENTLY_WATCHED -> filtered.sortedByDescending { lib.history[it.id]?.lastWatchedAt ?: 0L }
        }
    }

    /**
     * update applies the change atomically, so concurrent calls do not lose each other's edits.
     */
    private fun change(block: (MoviesUiState) -> MoviesUiState) = controls.update(block)

    /**
     * Paging restarts at one page for the new list, and reorder mode ends.
     */
    fun selectCategory(category: String?) = change { it.copy(selectedCategory = category, visibleCount = PAGE_SIZE, isReorderMode = false) }

    fun setSearchQuery(query: String) = change { it.copy(searchQuery = query, visibleCount = PAGE_SIZE) }

    fun setSelectedLibraryFilterType(filterType: LibraryFilterType) =
        change { it.copy(selectedLibraryFilterType = filterType, visibleCount = PAGE_SIZE, isReorderMode = false) }

    fun setSelectedLibrarySortBy(sortBy: LibrarySortBy) =
        change { it.copy(selectedLibrarySortBy = sortBy, visibleCount = PAGE_SIZE, isReorderMode = false) }

    /**
     * This may run past the list's size; the grid's take clamps it.
     */
    fun loadMore() = change { it.copy(visibleCount = it.visibleCount + PAGE_SIZE) }

    fun onShowDialog(movie: Movie) = change { it.copy(dialogMovie = movie) }

    fun dismissDialog() = change { it.copy(dialogMovie = null) }

    /**
     * Add or remove is chosen from the flag on the given movie. The repository's favourites flow
     * then re-emits and updates isFavorite.
     */
    fun toggleFavorite(movie: Movie) {
        viewModelScope.launch {
            if (movie.isFavorite) favoriteRepository.removeFavorite(movie.providerId, movie.id, ContentType.MOVIE)
            else favoriteRepository.addFavorite(movie.providerId, movie.id, ContentType.MOVIE)
        }
    }

    /**
     * This takes the first category with that name. An unknown name stores null, so no options
     * dialog shows.
     */
    fun showCategoryOptions(category: String) =
        change { state -> state.copy(categoryForOptions = uiState.value.categories.find { it.name == category }) }

    fun dismissCategoryOptions() = change { it.copy(categoryForOptions = null) }

    /**
     * The categories flow re-emits and locks are recomputed. A category already unlocked this
     * session stays open, because its id remains in unlockedCategoryIds.
     */
    fun toggleCategoryLock(category: Category) {
        viewModelScope.launch { categoryDao.setUserProtected(category.id, !category.isUserProtected) }
    }

    /** True when [pin] is the parental PIN. */
    fun verifyPin(pin: String): Boolean = pin == uiState.value.pin

    /**
     * Unlocks last for the view model's life; ids are only ever added.
     */
    fun unlockCategory(categoryId: Long) = change { it.copy(unlockedCategoryIds = it.unlockedCategoryIds + categoryId) }

    fun startReorder() = change { it.copy(isReorderMode = true) }

    fun dismissReorder() = change { it.copy(isReorderMode = false) }

    /** Moves a favourite [offset] places in the grid's order, swapping it with the movie there. */
    fun moveMovie(movie: Movie, offset: Int) {
        // The grid's full filtered order is read before launching, so the move uses the order the
        // user saw, not only the loaded page.
        val shown = uiState.value.movies.map { it.id }
        viewModelScope.launch { favoriteRepository.moveFavorite(movie.providerId, ContentType.MOVIE, shown, movie.id, offset) }
    }

    companion object {
        const val PAGE_SIZE = 60
    }
}
