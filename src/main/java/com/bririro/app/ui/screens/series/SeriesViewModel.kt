/*
 * Builds the series library screen state from the active source's series, categories, favourites,
 * watch history and preferences. User actions only write to the private controls flow. uiState
 * rebuilds its pipeline whenever the active source changes. That pipeline first gathers controls,
 * favourites, history, groups and ordered categories into a SelectedSeriesCategoryRequest, then
 * adds the series rows, PIN and view mode, and hands everything to library(), which annotates,
 * filters, sorts and groups the series. Favourite and protection changes go to the repositories or
 * DAOs, and their effect comes back through those observed flows rather than through edits to the
 * state.
 */
package com.bririro.app.ui.screens.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.ui.model.VodViewMode
import com.bririro.app.ui.model.categorySortMode
import com.bririro.app.ui.model.inSortOrder
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.SeriesDao
import com.bririro.data.mapper.toDomain
import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.LibraryFilterType
import com.bririro.domain.model.LibrarySortBy
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Series
import com.bririro.domain.model.inFavoriteOrder
import com.bririro.domain.repository.FavoriteRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The series library: one row per category, or the grid of the [selectedCategory] (one column when
 * [isListView], the Library View setting). A category is
 * locked while a PIN is set, the source or the user marks it protected, and it was not unlocked in
 * this visit.
 */
data class SeriesUiState(
    val isLoading: Boolean = true,
    val rows: List<Map.Entry<String, List<Series>>> = emptyList(),
    val categoryByName: Map<String, Category> = emptyMap(),
    val selectedCategory: String? = null,
    val gridSeries: List<Series> = emptyList(),
    val canLoadMore: Boolean = false,
    val loadLimit: Int = PAGE_SIZE,
    val searchQuery: String = "",
    val filterType: LibraryFilterType = LibraryFilterType.ALL,
    val sortBy: LibrarySortBy = LibrarySortBy.DEFAULT,
    val hasPin: Boolean = false,
    val unlockedCategoryIds: Set<Long> = emptySet(),
    val dialogSeries: Series? = null,
    val optionsCategory: Category? = null,
    val isReorderMode: Boolean = false,
    val isListView: Boolean = false
) {
    /**
     * All three conditions must hold, so with no PIN set nothing is locked whatever the flags say.
     * Unlocks are kept by category id in controls and last only as long as this ViewModel.
     */
    fun isCategoryLocked(category: Category): Boolean =
        hasPin && (category.isAdult || category.isUserProtected) && category.id !in unlockedCategoryIds

    /**
     * The series' isUserProtected here is the one library() copied from its category. A flagged
     * series whose categoryId is null is never in the unlocked set, so it stays locked while a PIN
     * exists.
     */
    fun isSeriesLocked(series: Series): Boolean =
        hasPin && (series.isAdult || series.isUserProtected) && series.categoryId !in unlockedCategoryIds

    /** Favourites can be reordered where they show in their own order, as in movies. */
    val canReorder: Boolean
        get() = filterType == LibraryFilterType.FAVORITES && sortBy == LibrarySortBy.DEFAULT

    /**
     * Worked example: a selected category with 130 matching series shows 60 with canLoadMore true.
     * After two loadMore calls the limit is 180, so all 130 show and canLoadMore turns false. Each
     * row on the rows view is capped at ROW_LIMIT, whatever the page size.
     */
    companion object {
        const val PAGE_SIZE = 60
        const val ROW_LIMIT = 20
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
class SeriesViewModel(
    providerDao: ProviderDao,
    private val seriesDao: SeriesDao,
    private val categoryDao: CategoryDao,
    private val playbackHistoryDao: PlaybackHistoryDao,
    private val favoriteRepository: FavoriteRepository,
    private val preferencesRepository: PreferencesRepository
) : ViewModel() {
    /**
     * Holds only the user-driven fields. hasPin, isListView, rows, gridSeries, categoryByName and
     * isLoading are overwritten on every emission, so whatever controls holds for them is ignored.
     * uiState is published with WhileSubscribed(5_000), keeping the pipeline alive for five
     * seconds after the last collector leaves. With no active source, the state is just controls
     * with isLoading cleared.
     */
    private val controls = MutableStateFlow(SeriesUiState())

    val uiState: StateFlow<SeriesUiState> = providerDao.getActive()
        .flatMapLatest { provider ->
            if (provider == null) return@flatMapLatest controls.map { it.copy(isLoading = false) }
            // flatMapLatest cancels the previous source's flows, so rows from an old source never
            // mix with the new one.
            val pid = provider.id
            // The inner combine bundles category rows, hidden category ids and the sort mode into
            // one value, because combine takes at most five flows here. Categories are put in sort
            // order before hidden ones are removed in library().
            val request = combine(
                controls,
                favoriteRepository.getFavorites(listOf(pid), ContentType.SERIES),
                playbackHistoryDao.getByProvider(pid).map { rows -> rows.map { it.toDomain() } },
                favoriteRepository.getGroups(listOf(pid), ContentType.SERIES),
                combine(categoryDao.getByProviderAndType(pid, ContentType.SERIES.name), preferencesRepository.observeHiddenCategories(), preferencesRepository.categorySortMode(ContentType.SERIES)) { rows, hidden, order ->
                    rows.map { Category(it.id, it.name, it.type, it.isAdult, it.isUserProtected) }.inSortOrder(order) to hidden
                }
            ) { state, favorites, history, groups, (categories, hidden) ->
                SelectedSeriesCategoryRequest(
                    pid, state.selectedCategory, state.loadLimit, state.searchQuery, state.filterType, state.sortBy,
                    favorites, history, groups, categories, hidden
                )
            }
            // controls appears in both combines, so any control change, even opening a dialog,
            // re-runs library(). hasPin is true for any non-empty stored PIN. List view is on only
            // when the stored mode equals VodViewMode.LIST's name.
            combine(request, seriesDao.getByProvider(pid), controls, preferencesRepository.observePin(), preferencesRepository.observeVodViewMode()) { req, rows, state, pin, viewMode ->
                library(req, rows.map { it.toDomain() }, state.copy(hasPin = pin.isNotEmpty(), isListView = viewMode == VodViewMode.LIST.name))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SeriesUiState())

    /**
     * Annotates each series from its category and favourites, applies the search and library
     * filter, orders the result, then splits it into capped rows and the paged grid of the
     * selected category.
     */
    private fun library(request: SelectedSeriesCategoryRequest, all: List<Series>, state: SeriesUiState): SeriesUiState {
        val favoriteIds = request.allFavorites.map { it.contentId }.toSet()
        // Hidden categories are dropped here, so their series get a null categoryName below and
        // appear in no row and no grid.
        val categories = request.providerCategories.filter { it.id !in request.hiddenCategoryIds }
        val categoryById = categories.associateBy { it.id }
        // History entries without a series id are discarded. The rest are grouped so a series can
        // have several entries, one per watched episode or item.
        val history = request.history.filter { it.seriesId != null }.groupBy { it.seriesId }
        // Search keeps a series when its name contains the trimmed query, ignoring case; a blank
        // query keeps everything.
        val shown = all.asSequence()
            .map { series ->
                val category = series.categoryId?.let(categoryById::get)
                // isAdult can only be widened by the category, but isUserProtected is replaced
                // outright by the category's flag.
                series.copy(
                    categoryName = category?.name,
                    isFavorite = series.id in favoriteIds,
                    isAdult = series.isAdult || category?.isAdult == true,
                    isUserProtected = category?.isUserProtected == true
                )
            }
            .filter { request.query.isBlank() || it.name.contains(request.query.trim(), ignoreCase = true) }
            .filter { series ->
                val watched = history[series.id].orEmpty()
                // IN_PROGRESS needs at least one entry with a positive resume position. UNWATCHED
                // needs no entries at all, so a series whose only entries sit at position 0
                // matches neither.
                when (request.filterType) {
                    LibraryFilterType.ALL -> true
                    LibraryFilterType.FAVORITES -> series.isFavorite
                    LibraryFilterType.IN_PROGRESS -> watched.any { it.resumePositionMs > 0 }
                    LibraryFilterType.UNWATCHED -> watched.isEmpty()
                }
            }
            .toList()
            .let { if (state.canReorder) it.inFavoriteOrder(request.allFavorites) { s -> s.id } else sort(it, request.sortBy, history) }
        // The order before grouping comes from the favourites' stored order when canReorder holds,
        // otherwise from sort(). groupBy keeps that order inside each category.
        val byCategory = shown.groupBy { it.categoryName }
        // Rows follow the category sort order, and categories with no surviving series are left
        // out. SimpleEntry supplies the Map.Entry type that rows expects.
        val rows = categories.mapNotNull { category ->
            byCategory[category.name]?.let { java.util.AbstractMap.SimpleEntry(category.name, it.take(SeriesUiState.ROW_LIMIT)) }
        }
        // The grid is empty when no category is selected or the name matches no visible category.
        val selected = request.selectedCategory?.let { name -> byCategory[name].orEmpty() }.orEmpty()
        return state.copy(
            isLoading = false,
            rows = rows,
            categoryByName = categories.associateBy { it.name },
            gridSeries = selected.take(request.loadLimit),
            canLoadMore = selected.size > request.loadLimit
        )
    }

    /**
     * Every branch is a stable sort on the filtered list, and DEFAULT keeps the DAO's order. A
     * missing release date sorts as an empty string and a missing rating as 0, so both go last.
     * RECENTLY_WATCHED ranks by the latest lastWatchedAt, with never-watched series last.
     */
    private fun sort(series: List<Series>, sortBy: LibrarySortBy, history: Map<Long?, List<PlaybackHistory>>): List<Series> = when (sortBy) {
        LibrarySortBy.DEFAULT -> series
        LibrarySortBy.TITLE -> series.sortedBy { it.name.lowercase() }
        LibrarySortBy.RELEASE_DATE -> series.sortedByDescending { it.releaseDate.orEmpty() }
        LibrarySortBy.RATING -> series.sortedByDescending { it.rating ?: 0f }
        LibrarySortBy.RECENTLY_WATCHED -> series.sortedByDescending { s -> history[s.id].orEmpty().maxOfOrNull { it.lastWatchedAt } ?: 0L }
    }

    /**
     * Each setter replaces one field of controls, which re-runs the whole pipeline. Only
     * selectCategory resets loadLimit; filter, sort and search changes keep it.
     */
    fun setSelectedLibraryFilterType(filterType: LibraryFilterType) = controls.update { it.copy(filterType = filterType) }

    fun setSelectedLibrarySortBy(sortBy: LibrarySortBy) = controls.update { it.copy(sortBy = sortBy) }

    fun setSearchQuery(query: String) = controls.update { it.copy(searchQuery = query) }

    /** Opens a category's grid by name; null goes back to the rows. */
    fun selectCategory(categoryName: String?) =
        controls.update { it.copy(selectedCategory = categoryName, loadLimit = SeriesUiState.PAGE_SIZE, isReorderMode = false) }

    /**
     * Has no upper bound; canLoadMore is what tells the screen to stop asking.
     */
    fun loadMore() = controls.update { it.copy(loadLimit = it.loadLimit + SeriesUiState.PAGE_SIZE) }

    /**
     * Looks the name up in the last published state; a name not found there sets optionsCategory
     * to null.
     */
    fun showCategoryOptions(categoryName: String) = controls.update { it.copy(optionsCategory = uiState.value.categoryByName[categoryName]) }

    fun dismissCategoryOptions() = controls.update { it.copy(optionsCategory = null) }

    fun onShowDialog(series: Series) = controls.update { it.copy(dialogSeries = series) }

    fun dismissDialog() = controls.update { it.copy(dialogSeries = null) }

    /**
     * selectCategory also clears reorder mode.
     */
    fun startReorder() = controls.update { it.copy(isReorderMode = true) }

    fun dismissReorder() = controls.update { it.copy(isReorderMode = false) }

    /** Moves a favourite [offset] places in the grid's order, as movies do. */
    fun moveSeries(series: Series, offset: Int) {
        // Only the ids currently shown, the loaded page in its displayed order, are passed, so the
        // move is computed against what the user sees.
        val shown = uiState.value.gridSeries.map { it.id }
        viewModelScope.launch { favoriteRepository.moveFavorite(series.providerId, ContentType.SERIES, shown, series.id, offset) }
    }

    /**
     * Chooses between add and remove using the isFavorite of the passed copy. The new flag reaches
     * the screen through the favourites flow.
     */
    fun toggleFavorite(series: Series) {
        viewModelScope.launch {
            if (series.isFavorite) favoriteRepository.removeFavorite(series.providerId, series.id, ContentType.SERIES)
            else favoriteRepository.addFavorite(series.providerId, series.id, ContentType.SERIES)
        }
    }

    /** Checks [pin] and, when right, unlocks [categoryId] for this visit. */
    suspend fun unlockCategory(categoryId: Long?, pin: String): Boolean {
        // Reads the stored PIN once instead of keeping a subscription.
        if (pin != preferencesRepository.observePin().first()) return false
        // A null id still reports success but unlocks nothing.
        if (categoryId != null) controls.update { it.copy(unlockedCategoryIds = it.unlockedCategoryIds + categoryId) }
        return true
    }

    /** Checks [pin] and, when right, marks the category protected or not. */
    suspend fun toggleCategoryLock(category: Category, pin: String): Boolean {
        // Flips the stored flag; the change reaches the screen through the category flow, not
        // through controls.
        if (pin != preferencesRepository.observePin().first()) return false
        categoryDao.setUserProtected(category.id, !category.isUserProtected)
        controls.update { it.copy(optionsCategory = null) }
        return true
    }
}
