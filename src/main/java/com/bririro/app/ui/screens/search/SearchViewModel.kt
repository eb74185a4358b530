/*
 * Holds the search state and runs searches through the local DAOs. User input goes into controls.
 * params joins controls with the active provider, a debounced trimmed query and the parental
 * level. found turns each params value into a new search across channels, movies and series,
 * cancelling the previous one. uiState merges controls, the latest Found, the provider, the PIN
 * and the recent queries into one SearchUiState. The init block records searched queries, and the
 * toggle methods write favourites and category protection in viewModelScope.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.runtime.State
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.RecordingScheduleDao
import com.bririro.data.local.dao.channelIdsIn
import com.bririro.data.local.dao.SeriesDao
import com.bririro.data.mapper.toDomain
import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Movie
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.Series
import com.bririro.domain.repository.FavoriteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * What the search shows: the channels, movies and series of the active source whose names match
 * the [query], for the [selectedTab]. An item is locked while a PIN is set, it or its category is
 * adult or user-protected, and its category was not unlocked in this visit.
 */
data class SearchUiState(
    val hasProvider: Boolean = true,
    val query: String = "",
    val selectedTab: SearchTab = SearchTab.ALL,
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val channels: List<Channel> = emptyList(),
    val movies: List<Movie> = emptyList(),
    val series: List<Series> = emptyList(),
    val recentQueries: List<String> = emptyList(),
    val hasPin: Boolean = false,
    val unlockedCategoryIds: Set<Long> = emptySet()
)

/** Whether an item of [categoryId] waits behind the PIN. */
internal fun isLocked(uiState: State<SearchUiState>, categoryId: Long?, isAdult: Boolean, isUserProtected: Boolean): Boolean =
    uiState.value.let { it.hasPin && (isAdult || isUserProtected) && categoryId !in it.unlockedCategoryIds }

/**
 * The opt-ins cover flatMapLatest and debounce.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class SearchViewModel(
    savedStateHandle: SavedStateHandle,
    providerDao: ProviderDao,
    private val categoryDao: CategoryDao,
    private val channelDao: ChannelDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val favoriteRepository: FavoriteRepository,
    recordingScheduleDao: RecordingScheduleDao,
    private val preferencesRepository: PreferencesRepository
) : ViewModel() {
    /**
     * One result set, tagged with the query it answers, so uiState can tell whether the results
     * belong to the current text.
     */
    private class Found(
        val query: String,
        val channels: List<Channel> = emptyList(),
        val movies: List<Movie> = emptyList(),
        val series: List<Series> = emptyList(),
        val isLoading: Boolean = false,
        val hasError: Boolean = false
    )

    /**
     * Starts from the "query" entry of the saved state, or empty.
     */
    private val controls = MutableStateFlow(SearchUiState(query = savedStateHandle.get<String>("query").orEmpty()))

    /**
     * The query is trimmed, deduplicated and debounced by 300 ms, so typing "m", "ma", "mat"
     * quickly yields only "mat", and adding a trailing space yields nothing new. controls is also
     * joined directly, so a tab switch reaches params without that wait.
     */
    private val params = combine(
        providerDao.getActive(),
        controls.map { it.query.trim() }.distinctUntilChanged().debounce(DEBOUNCE_MS).flowOn(Dispatchers.Default),
        controls,
        preferencesRepository.observeParentalLevel()
    ) { provider, query, state, level ->
        SearchFilterParams(provider?.toDomain(), query, state.selectedTab, level, state.unlockedCategoryIds)
    }.distinctUntilChanged()

    /**
     * flatMapLatest drops the running search whenever params change.
     */
    private val found: Flow<Found> = params.flatMapLatest { p ->
        val pid = p.provider?.id
        // No provider or an empty query gives an empty result that is not loading.
        if (pid == null || p.query.isEmpty()) return@flatMapLatest flowOf(Found(p.query))
        val pattern = "%${p.query}%"
        val all = p.tab == SearchTab.ALL
        // Parental level 3 or higher hides adult items.
        val hideAdult = p.level >= HIDE_ADULT_LEVEL
        // Only the selected tab's kind is searched, or all kinds on ALL; the other kinds give
        // empty lists, and each search returns at most LIMIT rows.
        combine(
            matches(all || p.tab == SearchTab.LIVE, pid, ContentType.LIVE, channelDao.search(pid, pattern, LIMIT).map { r -> r.map { it.toDomain() } }) { cats, favs ->
                val c = categoryId?.let(cats::get)
                // An item counts as adult if it or its category is adult, and as protected only
                // through its category; its favourite flag is looked up among favourites of the
                // same kind.
                copy(categoryName = c?.name, isFavorite = id in favs, isAdult = isAdult || c?.isAdult == true, isUserProtected = c?.isUserProtected == true)
            },
            matches(all || p.tab == SearchTab.MOVIES, pid, ContentType.MOVIE, movieDao.search(pid, pattern, LIMIT).map { r -> r.map { it.toDomain() } }) { cats, favs ->
                val c = categoryId?.let(cats::get)
                copy(categoryName = c?.name, isFavorite = id in favs, isAdult = isAdult || c?.isAdult == true, isUserProtected = c?.isUserProtected == true)
            },
            matches(all || p.tab == SearchTab.SERIES, pid, ContentType.SERIES, seriesDao.search(pid, pattern, LIMIT).map { r -> r.map { it.toDomain() } }) { cats, favs ->
                val c = categoryId?.let(cats::get)
                copy(categoryName = c?.name, isFavorite = id in favs, isAdult = isAdult || c?.isAdult == true, isUserProtected = c?.isUserProtected == true)
            },
            preferencesRepository.observeHiddenCategories()
        ) { channels, movies, series, hidden ->
            Found(
                p.query,
                channels.filterNot { hideAdult && it.isAdult || it.categoryId in hidden },
                movies.filterNot { hideAdult && it.isAdult || it.categoryId in hidden },
                series.filterNot { hideAdult && it.isAdult || it.categoryId in hidden }
            )
        }
            .onStart { emit(Found(p.query, isLoading = true)) }
            .catch { emit(Found(p.query, hasError = true)) }
    }

    /**
     * isLoading also stays true while the Found query differs from the trimmed current query,
     * which covers the debounce: with "mat" typed and results still for "ma", the screen shows
     * loading. Upstream stays active 5 s after the last collector leaves.
     */
    val uiState: StateFlow<SearchUiState> = combine(
        controls, found, providerDao.getActive(), preferencesRepository.observePin(), preferencesRepository.observeRecentSearchQueries()
    ) { state, f, provider, pin, recent ->
        state.copy(
            hasProvider = provider != null,
            isLoading = f.isLoading || f.query != state.query.trim(),
            hasError = f.hasError,
            channels = f.channels,
            movies = f.movies,
            series = f.series,
            recentQueries = recent,
            hasPin = pin.isNotEmpty()
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), controls.value)

    /**
     * Channel ids with a recording in progress, and below those scheduled, which the screen uses
     * to mark cards.
     */
    val recordingChannelIds: StateFlow<Set<Long>> = recordingScheduleDao.channelIdsIn(RecordingStatus.RECORDING, viewModelScope)

    val scheduledChannelIds: StateFlow<Set<Long>> = recordingScheduleDao.channelIdsIn(RecordingStatus.SCHEDULED, viewModelScope)

    /**
     * With recent ["mat","ma","news"], a search for "Matrix" stores ["Matrix","news"], because
     * "Matrix" starts with "mat" and "ma" ignoring case. The list is read once per query with
     * first(), then cut to MAX_RECENT.
     */
    init {
        // Each query that was searched becomes the newest recent query; the shorter ones typed on the way go.
        params.map { it.query }.distinctUntilChanged().filter { it.isNotEmpty() }.onEach { query ->
            val recent = preferencesRepository.observeRecentSearchQueries().first()
            preferencesRepository.setRecentSearchQueries((listOf(query) + recent.filterNot { query.startsWith(it, ignoreCase = true) }).take(MAX_RECENT))
        }.launchIn(viewModelScope)
    }

    /** The items of one kind, marked with their category's name and flags and whether they are favourites. */
    private fun <T> matches(
        enabled: Boolean,
        providerId: Long,
        type: ContentType,
        items: Flow<List<T>>,
        mark: T.(Map<Long, Category>, Set<Long>) -> T
    ): Flow<List<T>> = if (!enabled) flowOf(emptyList()) else combine(
        items,
        categoryDao.getByProviderAndType(providerId, type.name),
        favoriteRepository.getFavorites(listOf(providerId), type)
    ) { list, categories, favorites ->
        val byId = categories.associate { it.id to it.toDomain() }
        // The ids are kept in a set for the membership test made per item.
        val favoriteIds = favorites.map { it.contentId }.toSet()
        list.map { it.mark(byId, favoriteIds) }
    }

    /**
     * Only the raw text is stored; trimming and debouncing happen in params.
     */
    fun onQueryChange(query: String) = controls.update { it.copy(query = query) }

    fun onTabSelected(tab: SearchTab) = controls.update { it.copy(selectedTab = tab) }

    fun clearRecentQueries() = preferencesRepository.setRecentSearchQueries(emptyList())

    fun verifyPin(pin: String): Boolean = preferencesRepository.verifyPin(pin)

    /**
     * Unlocked ids only grow; nothing in this class removes them.
     */
    fun unlockCategory(categoryId: Long) = controls.update { it.copy(unlockedCategoryIds = it.unlockedCategoryIds + categoryId) }

    /** Marks a category protected or not; [contentType] is the kind of item it holds. */
    fun toggleCategoryProtection(categoryId: Long, contentType: ContentType, currentlyProtected: Boolean) {
        // Writes the opposite of currentlyProtected for the category.
        viewModelScope.launch { categoryDao.setUserProtected(categoryId, !currentlyProtected) }
    }

    /** Adds the item to the favourites of its [type], or removes it. */
    fun toggleFavorite(providerId: Long, contentId: Long, type: ContentType, isFavorite: Boolean) {
        viewModelScope.launch {
            // isFavorite true removes the item; otherwise it is added.
            if (isFavorite) favoriteRepository.removeFavorite(providerId, contentId, type)
            else favoriteRepository.addFavorite(providerId, contentId, type)
        }
    }

    private companion object {
        const val DEBOUNCE_MS = 300L
        /**
         * Maximum results per kind in one search.
         */
        const val LIMIT = 100
        /**
         * Maximum length of the recent query list.
         */
        const val MAX_RECENT = 10
        /** The parental level "Hide adult categories". */
        const val HIDE_ADULT_LEVEL = 3
    }
}
