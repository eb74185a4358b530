/*
 * Keeps the live TV screen's state as one HomeUiState flow, fed by long-running collectors started
 * in init. Preference collectors each update a single field. One collector lists the live sources,
 * one builds the sidebar categories for the active source's provider ids, and one loads the
 * selected category's channels. The channel collector keeps the full processed list in
 * allChannels, and publishChannels exposes only the first pageLimit rows of it. User actions
 * either update _uiState directly or launch store writes through io, and the effects of those
 * writes come back through the same flows. Category ids carry meaning: ids of 0 or above are
 * source categories, -999, -998 and -1000000 are the virtual ones, and any other negative id is a
 * user group whose stored group id is its negation.
 */
package com.bririro.app.ui.screens.home

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.R
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.CombinedM3uProfileDao
import com.bririro.data.local.dao.FavoriteDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.FavoriteGroupEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.repository.PreferencesRepository
import com.bririro.app.ui.model.LiveChannelNumberingMode
import com.bririro.app.ui.model.inSortOrder
import com.bririro.app.ui.model.liveChannelGrouping
import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.app.ui.model.LiveTvQuickFilterVisibilityMode
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.CombinedM3uProfileMember
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Provider
import com.bririro.domain.model.Result
import com.bririro.domain.repository.FavoriteRepository
import com.bririro.domain.usecase.GetCustomCategories
import kotlin.math.abs
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Everything the live TV screen draws, replaced as a whole by copy on each update. isLoading
 * starts true, and publishChannels is the only code here that sets it false. The dialog fields
 * (showDialog with its channel, the rename and delete pairs, selectedCategoryForOptions) are set
 * and cleared together by the matching request, confirm and cancel methods.
 */
data class HomeUiState(
    val provider: Provider? = null,
    val providers: List<Provider> = emptyList(),
    val liveSourceOptions: List<LiveSourceOption> = emptyList(),
    val activeLiveSource: ActiveLiveSource? = null,
    val isCombinedLiveSource: Boolean = false,
    val currentCombinedProfileMembers: List<CombinedM3uProfileMember> = emptyList(),
    val selectedCombinedSourceProviderId: Long? = null,
    val categories: List<Category> = emptyList(),
    val selectedCategory: Category? = null,
    val lastSelectedCategory: Category? = null,
    val pinnedCategoryIds: Set<Long> = emptySet(),
    val hiddenCategoryIds: Set<Long> = emptySet(),
    val categorySearchQuery: String = "",
    val activeCategoryFilter: String? = null,
    val savedCategoryFilters: List<String> = emptyList(),
    val showQuickFilters: Boolean = true,
    val filteredChannels: List<Channel> = emptyList(),
    val hasMoreChannels: Boolean = false,
    val isLoading: Boolean = true,
    val isChannelReorderMode: Boolean = false,
    val parentalControlLevel: Int = 0,
    val unlockedCategoryIds: Set<Long> = emptySet(),
    val liveTvChannelMode: LiveTvChannelMode = LiveTvChannelMode.CLASSIC,
    val previewChannelId: Long? = null,
    val showDialog: Boolean = false,
    val selectedChannelForDialog: Channel? = null,
    val dialogGroupMemberships: List<Long> = emptyList(),
    val selectedCategoryForOptions: Category? = null,
    val showRenameGroupDialog: Boolean = false,
    val groupToRename: Category? = null,
    val renameGroupError: String? = null,
    val showDeleteGroupDialog: Boolean = false,
    val groupToDelete: Category? = null
)

/** A source live TV can show (one source or a combined M3U profile) and its name. */
data class LiveSourceOption(val source: ActiveLiveSource, val label: String)

/** The sidebar's categories with the stored choices the selection rests on. */
data class CategorySelectionContext(
    val categories: List<Category>,
    val defaultCategoryId: Long?,
    val lastVisitedCategoryId: Long?,
    val pinnedCategoryIds: Set<Long>,
    val hiddenLiveCategories: Set<Long>
)

/**
 * Live TV of the active source: its categories with Favorites (-999), Recent (-998), the user's
 * groups and All channels (-1000000), and the selected category's channels, page by page.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class HomeViewModel(
    context: Context,
    savedStateHandle: SavedStateHandle,
    private val providerDao: ProviderDao,
    private val categoryDao: CategoryDao,
    private val channelDao: ChannelDao,
    private val preferencesRepository: PreferencesRepository,
    private val favoriteRepository: FavoriteRepository,
    private val favoriteDao: FavoriteDao,
    private val getCustomCategories: GetCustomCategories,
    private val playbackHistoryDao: PlaybackHistoryDao,
    combinedM3uProfileDao: CombinedM3uProfileDao
) : ViewModel() {
    // Internal, so code in this module such as CombinedProfileIdsFlow, which is handed it in init,
    // can reach it; uiState exposes the same flow read-only.
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState
    // The route passes the category id as a string, which toLongOrNull parses: "12" gives 12,
    // while a missing key or non-numeric text gives null.
    internal val _preferredInitialCategoryId = MutableStateFlow(savedStateHandle.get<String>("categoryId")?.toLongOrNull())
    // How many of allChannels are published. It starts at PAGE_SIZE (100), grows by 100 with each
    // loadMoreChannels and resets on selectCategory. It is a flow so that the channel pipeline,
    // which combines it, runs its collect block again when it changes.
    private val pageLimit = MutableStateFlow(PAGE_SIZE)
    // The full grouped and numbered channel list of the selected category. Both the channel
    // collector and moveChannel replace it, and publishChannels slices it.
    private var allChannels: List<Channel> = emptyList()
    // Provider ids of the active live source as last seen by the category pipeline, read by
    // clearRecentChannels and createCustomGroup outside any flow.
    private var providerIds: List<Long> = emptyList()
    // Makes the position writes launched by moveChannel run one at a time, never overlapping.
    private val moveWrites = Mutex()
    /** The order the last move made: each write stores it, so writes that run out of turn still end on the last order. */
    @Volatile private var movedOrder: List<Channel> = emptyList()
    // Names of the three virtual categories, resolved once from resources. virtual() looks names
    // up with getValue, so it may only be given these three ids.
    private val virtualNames = mapOf(
        FAVORITES_ID to context.getString(R.string.dashboard_favorite_channels),
        RECENT_ID to context.getString(R.string.dashboard_recent_channels),
        ALL_ID to context.getString(R.string.dashboard_all_channels)
    )
    // context is a plain constructor parameter, not a property, so the text for a blank group name
    // is resolved here at construction.
    private val groupNameRequired = context.getString(R.string.home_group_name_required)

    // Every collector runs in viewModelScope, so all of them stop when the view model is cleared.
    init {
        viewModelScope.launch { ChannelModeFlow(preferencesRepository.observeLiveTvChannelMode()).collect { LiveTvChannelModeUpdater(this@HomeViewModel)(it) } }
        // The parental level is read by isLocked, where only levels 1 and 2 lock anything.
        viewModelScope.launch { preferencesRepository.observeParentalLevel().collect { level -> _uiState.update { it.copy(parentalControlLevel = level) } } }
        viewModelScope.launch {
            val updater = CategoryFilterUpdater(this@HomeViewModel)
            // One updater is made and reused for every list of quick filters the preference emits.
            preferencesRepository.observeLiveTvQuickFilters().collect { updater(it) }
        }
        viewModelScope.launch {
            // Quick filters show unless the stored mode is exactly the name HIDDEN, so any other
            // stored name, including an unknown one, shows them.
            preferencesRepository.observeLiveTvQuickFilterVisibilityMode()
                .collect { mode -> _uiState.update { it.copy(showQuickFilters = mode != LiveTvQuickFilterVisibilityMode.HIDDEN.name) } }
        }
        viewModelScope.launch {
            // Rebuilds the source picker whenever the providers or the combined profiles change:
            // providers first, then profiles, each labelled with its own name. The lambda returns
            // the mapped providers, which is the value handed on to collectLiveSourceProviders.
            combine(providerDao.getAll(), combinedM3uProfileDao.getAll()) { rows, profiles ->
                val providers = rows.map { it.toDomain() }
                _uiState.update { state ->
                    state.copy(liveSourceOptions = providers.map { LiveSourceOption(ActiveLiveSource.ProviderSource(it.id), it.name) } +
                        profiles.map { LiveSourceOption(ActiveLiveSource.CombinedM3uSource(it.id), it.name) })
                }
                providers
            }.collect(collectLiveSourceProviders())
        }
        viewModelScope.launch {
            // Follows the active provider row, so provider is null when no row is active.
            providerDao.getActive().collect { entity ->
                val provider = entity?.toDomain()
                _uiState.update {
                    // While a combined profile is the live source, only provider is refreshed so
                    // the chosen combined source is kept. Otherwise the active source follows the
                    // active provider, or becomes null with it.
                    if (it.isCombinedLiveSource) it.copy(provider = provider)
                    else it.copy(provider = provider, activeLiveSource = provider?.let { p -> ActiveLiveSource.ProviderSource(p.id) })
                }
            }
        }
        viewModelScope.launch {
            // Builds the sidebar for the active source's provider ids. distinctUntilChanged lets
            // flatMapLatest drop the previous source's flows only when the id list really changes.
            // providerIds is stored here as a side effect, so actions outside the flows use the
            // same ids.
            CombinedProfileIdsFlow(_uiState).distinctUntilChanged().flatMapLatest { ids ->
                providerIds = ids
                // Without a source there is nothing to list yet (not even All channels).
                if (ids.isEmpty()) return@flatMapLatest emptyFlow()
                // Sidebar order before filtering: Favorites and Recent (each only while it has
                // entries), then user groups, then source categories, then All channels. The
                // Recent and All channels settings then apply to the finished context.
                combine(
                    combine(sourceCategories(ids), getCustomCategories(ids, ContentType.LIVE), favoriteIds(ids), recentIds(ids)) { source, groups, favorites, recent ->
                        listOfNotNull(virtual(FAVORITES_ID).takeIf { favorites.isNotEmpty() }, virtual(RECENT_ID).takeIf { recent.isNotEmpty() }) +
                            groups + source + virtual(ALL_ID)
                    },
                    preferencesRepository.observeLiveTvDefaultCategory(),
                    preferencesRepository.observeLiveTvLastCategory(),
                    preferencesRepository.observePinnedCategories(),
                    CombinedSetFlow(arrayOf(preferencesRepository.observeHiddenCategories()))
                ) { categories, defaultId, lastId, pinned, hidden ->
                    val (pinnedFirst, rest) = categories.filterNot { it.id in hidden }.partition { it.id in pinned }
                    // Hidden ids are dropped first, then pinned ids move to the front, each part
                    // keeping its order. Example: with pinned {7}, [-999, -5, 3, 7, -1000000]
                    // becomes [7, -999, -5, 3, -1000000].
                    CategorySelectionContext(pinnedFirst + rest, defaultId, lastId, pinned, hidden)
                }
                    .combine(preferencesRepository.observeShowRecentChannelsCategory()) { context, keep -> filterRecentCategory(context, keep) }
                    .combine(preferencesRepository.observeShowAllChannelsCategory()) { context, keep -> filterAllChannelsCategory(context, keep) }
            }.collect(categorySelectionCollector())
        }
        viewModelScope.launch {
            // Reloads channels when the selected category id or the provider ids change. A null
            // selection gives an empty flow, so the last published list stays until a category is
            // chosen. The pipeline then groups the channels, numbers them and combines them with
            // pageLimit, so a page change runs the collect block again with the same channels and
            // publishes a longer slice.
            combine(_uiState.map { it.selectedCategory?.id }.distinctUntilChanged(), CombinedProfileIdsFlow(_uiState).distinctUntilChanged()) { id, ids -> id to ids }
                .flatMapLatest { (categoryId, ids) -> if (categoryId == null) emptyFlow() else channelsOf(categoryId, ids) }
                .combine(preferencesRepository.liveChannelGrouping()) { channels, group -> group(channels) }
                .combine(preferencesRepository.observeLiveChannelNumberingMode()) { channels, mode ->
                    when (mode) {
                        // SEQUENTIAL numbers rows from 1 in their order after grouping, so the
                        // third row gets 3 whatever its stored number. NONE sets every number to
                        // 0. Any other mode keeps the source's numbers.
                        LiveChannelNumberingMode.SEQUENTIAL.name -> channels.mapIndexed { index, channel -> channel.copy(number = index + 1) }
                        LiveChannelNumberingMode.NONE.name -> channels.map { it.copy(number = 0) }
                        else -> channels
                    }
                }
                .combine(pageLimit) { channels, _ -> channels }
                .collect { channels ->
                    // While reordering, the same channels keep the order the moves gave them: the store may not have caught up.
                    val moved = allChannels.map { it.id }
                    // Index of each id in the current order; for example, [9, 4, 6] gives {9→0,
                    // 4→1, 6→2}.
                    val position = moved.withIndex().associate { (index, id) -> id to index }
                    // The moved order is kept only in reorder mode and only when the incoming list
                    // holds exactly the same ids. For example, moved [9, 4, 6] with incoming [4,
                    // 6, 9] sorts back to [9, 4, 6]. Any added or removed channel, or leaving
                    // reorder mode, takes the incoming order as it is.
                    allChannels = if (_uiState.value.isChannelReorderMode && channels.map { it.id }.sorted() == moved.sorted()) channels.sortedBy { position[it.id] } else channels
                    publishChannels()
                }
        }
    }

    /** All channels is no group, so it is not virtual (the dialogs tell groups apart by that). */
    private fun virtual(id: Long) = Category(id, virtualNames.getValue(id), ContentType.LIVE, isVirtual = id != ALL_ID)

    // Concatenates the live categories of every provider, in provider order, and passes the result
    // through inSortOrder for live content. The empty case emits one empty list, because combine
    // over no flows emits nothing at all.
    private fun sourceCategories(ids: List<Long>): Flow<List<Category>> =
        if (ids.isEmpty()) flowOf(emptyList())
        else combine(ids.map { categoryDao.getByProviderAndType(it, ContentType.LIVE.name) }) { lists -> lists.flatMap { list -> list.map { it.toDomain() } } }
            .inSortOrder(preferencesRepository, ContentType.LIVE)

    // Live favourite content ids across all the providers, in the order the repository returns
    // them. The same list decides whether Favorites shows, orders the Favorites list and marks
    // channels as favourites.
    private fun favoriteIds(ids: List<Long>): Flow<List<Long>> =
        favoriteRepository.getFavorites(ids, ContentType.LIVE).map { rows -> rows.map { it.contentId } }

    // Live channel ids from these providers' watch history, with other content types dropped and
    // repeats kept only at their first place, so the history's order becomes Recent's order.
    private fun recentIds(ids: List<Long>): Flow<List<Long>> = playbackHistoryDao.getRecentlyWatchedByProviders(ids.toSet())
        .map { rows -> rows.filter { it.contentType == ContentType.LIVE.name }.map { it.contentId }.distinct() }

    /** The channels of [categoryId], hidden ones left out; favourites, recent and groups keep their stored order. */
    private fun channelsOf(categoryId: Long, ids: List<Long>): Flow<List<Channel>> {
        // Categories with a stored order yield a flow of ids: favourites, recent, or, for any
        // other negative id, the members of group -categoryId (category -12 reads group 12). All
        // channels and source categories (id 0 or above) have no id order.
        val ordered: Flow<List<Long>>? = when {
            categoryId == FAVORITES_ID -> favoriteIds(ids)
            categoryId == RECENT_ID -> recentIds(ids)
            categoryId == ALL_ID || categoryId >= 0 -> null
            else -> favoriteDao.getGroupMembers(-categoryId).map { rows -> rows.map { it.contentId } }
        }
        val rows: Flow<List<ChannelEntity>> = when {
            // Each new id list restarts the row query, and the rows are sorted into the list's
            // order.
            ordered != null -> ordered.flatMapLatest { order ->
                val position = order.withIndex().associate { it.value to it.index }
                channelDao.getByIds(order).map { list -> list.sortedBy { position[it.id] } }
            }
            // All channels queries every provider at once. A source category is queried once per
            // provider with the same category id, and the results are concatenated in provider
            // order.
            categoryId == ALL_ID -> channelDao.getByProviders(ids)
            else -> combine(ids.map { channelDao.getByCategory(it, categoryId) }) { lists -> lists.flatMap { it } }
        }
        // Channels marked hidden in these providers are dropped from every category, favourites
        // and groups included.
        val hidden = HiddenChannelsSortedFlow(channelDao.getHidden(ids).map { list -> list.map { it.toDomain() } }).map { list -> list.map { it.id }.toSet() }
        // Each row's favourite flag comes from the same favourite ids flow, so the flag follows
        // the store as favourites change.
        return combine(rows, hidden, favoriteIds(ids)) { list, hiddenIds, favorites ->
            list.filterNot { it.id in hiddenIds }.map { it.toDomain(isFavorite = it.id in favorites) }
        }
    }

    // For example, 250 channels with a limit of 200 publish 200 with hasMoreChannels true; after
    // one more loadMoreChannels, all 250 are published and it is false.
    private fun publishChannels() = _uiState.update {
        it.copy(filteredChannels = allChannels.take(pageLimit.value), hasMoreChannels = allChannels.size > pageLimit.value, isLoading = false)
    }

    // Launches the block in viewModelScope and returns at once, so callers never wait for the
    // write; its effect reaches the state through the flows.
    private fun io(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }

    // A category locks by its own adult or user-protected flag.
    fun isCategoryLocked(category: Category): Boolean = isLocked(category.isAdult || category.isUserProtected, category.id)

    /** A channel locks as its category does, wherever it is listed, unless its category was unlocked. */
    fun isChannelLocked(channel: Channel): Boolean = isLocked(
        channel.isAdult || channel.isUserProtected || _uiState.value.categories.any { it.id == channel.categoryId && (it.isAdult || it.isUserProtected) },
        channel.categoryId ?: 0L
    )

    /** Adult or user-protected content stays locked at parental levels 1 and 2 until its category is unlocked. */
    private fun isLocked(isProtected: Boolean, categoryId: Long): Boolean =
        isProtected && _uiState.value.parentalControlLevel in 1..2 && !_uiState.value.unlockedCategoryIds.contains(abs(categoryId))

    /** In PRO mode the first click marks a channel for preview; a second click opens it. */
    fun previewChannel(channel: Channel) = _uiState.update { it.copy(previewChannelId = channel.id) }

    /** The preview's player stops as the preview clears, so there is no playback to hand over: the player opens the channel afresh. */
    fun beginPreviewHandoff(channel: Channel): Boolean = false

    fun clearPreview() = _uiState.update { it.copy(previewChannelId = null) }

    fun verifyPin(pin: String): Boolean = preferencesRepository.verifyPin(pin)

    /** Unlocks [category] for this visit and selects it when [pin] is right. */
    fun unlockCategoryWithPin(category: Category, pin: String): Result<Unit> {
        // A wrong PIN leaves the unlocked set and the selection unchanged.
        if (!verifyPin(pin)) return Result.Error("Incorrect PIN")
        // The id is stored as its absolute value, the same form isLocked looks up. Unlocks live
        // only in the ui state, so they end with this view model.
        _uiState.update { it.copy(unlockedCategoryIds = it.unlockedCategoryIds + abs(category.id)) }
        selectCategory(category)
        return Result.Success(Unit)
    }

    /** A group's lock is stored on its row; favourites and recent have none to store it on. */
    fun toggleCategoryLock(category: Category) = io {
        // Non-virtual categories store the flag on their own category row. A virtual category
        // other than Favorites and Recent is taken as a user group and written to group -id.
        // Favorites and Recent match neither branch, so nothing is written.
        when {
            !category.isVirtual -> categoryDao.setUserProtected(category.id, !category.isUserProtected)
            category.id != FAVORITES_ID && category.id != RECENT_ID -> favoriteDao.setGroupProtected(-category.id, !category.isUserProtected)
        }
    }

    // Resets paging to the first page and remembers the category as the last one visited.
    fun selectCategory(category: Category) {
        pageLimit.value = PAGE_SIZE
        preferencesRepository.setLiveTvLastCategory(category.id)
        // Loading turns on only when a different id is chosen, because the channel pipeline
        // deduplicates the selected id and would not emit a fresh list to turn it off for the same
        // id.
        _uiState.update { it.copy(selectedCategory = category, isLoading = it.isLoading || it.selectedCategory?.id != category.id) }
    }

    /** The channel flow combines [pageLimit], so the longer page is published from there. */
    fun loadMoreChannels() {
        pageLimit.value += PAGE_SIZE
    }

    /** The list reports its rows on screen and the focused one; the rows show no guide data, so nothing is loaded for them. */
    @Suppress("UNUSED_PARAMETER")
    fun updateVisibleChannelWindow(channelIds: List<Long>, focusedChannelId: Long?) = Unit

    // Typing a search clears the active quick filter.
    fun setCategorySearchQuery(query: String) = _uiState.update { it.copy(categorySearchQuery = query, activeCategoryFilter = null) }

    fun setCategoryFilter(filter: String?) = _uiState.update { it.copy(activeCategoryFilter = filter) }

    /** Saves the trimmed [draft] as a quick filter unless it is blank or already saved (any case). */
    fun addLiveTvCategoryFilter(draft: String) {
        val filter = draft.trim()
        val saved = _uiState.value.savedCategoryFilters
        // The new filter is appended and written only to preferences; it reaches
        // savedCategoryFilters through the quick-filter collector in init.
        if (filter.isNotEmpty() && saved.none { it.equals(filter, ignoreCase = true) }) preferencesRepository.setLiveTvQuickFilters(saved + filter)
    }

    // Any switch clears the chosen member of a combined source.
    fun switchLiveSource(source: ActiveLiveSource) {
        _uiState.update {
            it.copy(activeLiveSource = source, isCombinedLiveSource = source is ActiveLiveSource.CombinedM3uSource, selectedCombinedSourceProviderId = null)
        }
        // Only a single provider is written as the active provider. A combined profile is kept in
        // the ui state alone, where isCombinedLiveSource stops the active-provider collector from
        // replacing it.
        if (source is ActiveLiveSource.ProviderSource) io { providerDao.setActive(source.providerId) }
    }

    fun showCategoryOptions(category: Category) = _uiState.update { it.copy(selectedCategoryForOptions = category) }

    fun dismissCategoryOptions() = _uiState.update { it.copy(selectedCategoryForOptions = null) }

    fun setDefaultCategory(category: Category) = preferencesRepository.setLiveTvDefaultCategory(category.id)

    fun toggleCategoryPinned(category: Category) {
        val pinned = _uiState.value.pinnedCategoryIds
        // The set toggled here is the one last published to the state. The stored result takes
        // effect through the category pipeline, which moves pinned ids to the front.
        preferencesRepository.setPinnedCategories(if (category.id in pinned) pinned - category.id else pinned + category.id)
        dismissCategoryOptions()
    }

    fun hideCategory(category: Category) {
        // The category leaves the sidebar once the stored set reaches the category pipeline's
        // hidden filter.
        preferencesRepository.setHiddenCategories(_uiState.value.hiddenCategoryIds + category.id)
        dismissCategoryOptions()
    }

    fun setShowRecentChannelsCategory(show: Boolean) = preferencesRepository.setShowRecentChannelsCategory(show)

    fun setShowAllChannelsCategory(show: Boolean) = preferencesRepository.setShowAllChannelsCategory(show)

    fun clearRecentChannels() {
        // The ids are copied before launching, so the deletion uses the providers active at the
        // time of the call even if providerIds changes first.
        val ids = providerIds
        io { ids.forEach { playbackHistoryDao.deleteByProviderAndType(it, ContentType.LIVE.name) } }
    }

    // Deletes the live history entry for this channel id and provider, so the channel leaves
    // Recent once the history flow emits again.
    fun removeChannelFromRecent(channel: Channel) = io { playbackHistoryDao.delete(channel.id, ContentType.LIVE.name, channel.providerId) }

    fun requestRenameGroup(category: Category) = _uiState.update {
        // Opening the dialog also closes the category options and clears any earlier error.
        it.copy(showRenameGroupDialog = true, groupToRename = category, renameGroupError = null, selectedCategoryForOptions = null)
    }

    fun cancelRenameGroup() = _uiState.update { it.copy(showRenameGroupDialog = false, groupToRename = null, renameGroupError = null) }

    fun confirmRenameGroup(name: String) {
        val group = _uiState.value.groupToRename ?: return
        // A blank name keeps the dialog open with the error. Otherwise the trimmed name is written
        // to group -id, and the dialog closes at once without waiting for the write.
        if (name.isBlank()) return _uiState.update { it.copy(renameGroupError = groupNameRequired) }
        io { favoriteDao.renameGroup(-group.id, name.trim()) }
        cancelRenameGroup()
    }

    fun requestDeleteGroup(category: Category) = _uiState.update { it.copy(showDeleteGroupDialog = true, groupToDelete = category, selectedCategoryForOptions = null) }

    fun cancelDeleteGroup() = _uiState.update { it.copy(showDeleteGroupDialog = false, groupToDelete = null) }

    fun confirmDeleteGroup() {
        val group = _uiState.value.groupToDelete ?: return
        // The dialog closes before the write is launched. Inside it, the group's members are
        // deleted before the group row itself.
        cancelDeleteGroup()
        io {
            favoriteDao.deleteGroupMembers(-group.id)
            favoriteDao.deleteGroup(-group.id)
        }
    }

    fun onShowDialog(channel: Channel) {
        // Memberships start empty and are filled in by a background read, so the dialog opens
        // without waiting.
        _uiState.update { it.copy(showDialog = true, selectedChannelForDialog = channel, dialogGroupMemberships = emptyList()) }
        io { refreshMemberships(channel) }
    }

    fun onDismissDialog() = _uiState.update { it.copy(showDialog = false, selectedChannelForDialog = null, dialogGroupMemberships = emptyList()) }

    private suspend fun refreshMemberships(channel: Channel) {
        // Stored group ids are negated into the sidebar's category ids; for example, group 12
        // becomes -12.
        val groups = favoriteDao.getGroupIdsFor(channel.providerId, channel.id, ContentType.LIVE.name).map { -it }
        // The result is dropped if the dialog has since closed or moved to another channel.
        _uiState.update { if (it.selectedChannelForDialog?.id == channel.id) it.copy(dialogGroupMemberships = groups) else it }
    }

    // Changes only the dialog's copy of the channel, so the dialog shows the new flag before the
    // write lands; list rows get their flag from the favourites flow.
    private fun setDialogFavorite(channel: Channel, favorite: Boolean) = _uiState.update {
        if (it.selectedChannelForDialog?.id == channel.id) it.copy(selectedChannelForDialog = channel.copy(isFavorite = favorite)) else it
    }

    fun addFavorite(channel: Channel) {
        setDialogFavorite(channel, true)
        io { favoriteRepository.addFavorite(channel.providerId, channel.id, ContentType.LIVE) }
    }

    fun removeFavorite(channel: Channel) {
        setDialogFavorite(channel, false)
        io { favoriteRepository.removeFavorite(channel.providerId, channel.id, ContentType.LIVE) }
    }

    fun addToGroup(channel: Channel, group: Category) = io {
        // Group membership is a favourite row carrying the stored group id (-group.id). The
        // memberships are read again only after the write, since both run in the same coroutine.
        favoriteRepository.addFavorite(channel.providerId, channel.id, ContentType.LIVE, -group.id)
        refreshMemberships(channel)
    }

    fun removeFromGroup(channel: Channel, group: Category) = io {
        favoriteRepository.removeFavorite(channel.providerId, channel.id, ContentType.LIVE, -group.id)
        refreshMemberships(channel)
    }

    /** A new group of the channel's source (or the chosen member of a combined one), holding the open channel. */
    fun createCustomGroup(name: String) {
        val channel = _uiState.value.selectedChannelForDialog
        // The owning provider is the chosen member of a combined source, else the open channel's
        // provider, else the first of the active source's providers. With none of these, nothing
        // is created.
        val providerId = _uiState.value.selectedCombinedSourceProviderId ?: channel?.providerId ?: providerIds.firstOrNull() ?: return
        io {
            // The id returned by the insert is used at once to add the open channel, if there is
            // one.
            val groupId = favoriteDao.insertGroup(FavoriteGroupEntity(providerId = providerId, name = name.trim(), contentType = ContentType.LIVE))
            if (channel != null) {
                favoriteRepository.addFavorite(channel.providerId, channel.id, ContentType.LIVE, groupId)
                refreshMemberships(channel)
            }
        }
    }

    fun hideChannel(channel: Channel) {
        // The dialog closes first; the channel then leaves every list when channelsOf's
        // hidden-channel flow sees the change.
        onDismissDialog()
        io { channelDao.setHidden(channel.id, true) }
    }

    fun enterChannelReorderMode(category: Category) {
        // Selects the category first when it is not the current one, so the moves apply to its
        // list.
        if (_uiState.value.selectedCategory?.id != category.id) selectCategory(category)
        _uiState.update { it.copy(isChannelReorderMode = true, selectedCategoryForOptions = null) }
    }

    fun exitChannelReorderMode() = _uiState.update { it.copy(isChannelReorderMode = false) }

    fun moveChannelUp(channel: Channel) = moveChannel(channel, -1)

    fun moveChannelDown(channel: Channel) = moveChannel(channel, 1)

    /** Moves [channel] one place; favourites and groups store the new order as their positions. */
    private fun moveChannel(channel: Channel, step: Int) {
        val list = allChannels.toMutableList()
        val from = list.indexOfFirst { it.id == channel.id }
        // A channel not in the list, or a move past either end, does nothing; for example, moving
        // the first channel up gives from + step = -1.
        if (from < 0 || from + step !in list.indices) return
        // Removing the channel and inserting it at from + step swaps it with its neighbour: moving
        // b down in [a, b, c] gives [a, c, b].
        list.add(from + step, list.removeAt(from))
        allChannels = list
        // The new order is published before any write, so the list moves at once.
        publishChannels()
        val categoryId = _uiState.value.selectedCategory?.id ?: return
        // Source categories, Recent and All channels keep the new order only in memory; only
        // Favorites and user groups store it.
        if (categoryId >= 0 || categoryId == RECENT_ID || categoryId == ALL_ID) return
        // Favourites are written with no group id; category -12 writes group 12.
        val groupId = if (categoryId == FAVORITES_ID) null else -categoryId
        movedOrder = list
        // Provider ids and channel ids go in as two parallel lists of the same length and order.
        io { moveWrites.withLock { movedOrder.let { favoriteDao.setPositions(it.map { c -> c.providerId }, it.map { c -> c.id }, ContentType.LIVE.name, groupId) } } }
    }

    companion object {
        /** Live TV's virtual categories (the guide and the dashboard name them too): favourites, recent and all channels. */
        const val FAVORITES_ID = -999L
        const val RECENT_ID = -998L
        const val ALL_ID = -1_000_000L
        private const val PAGE_SIZE = 100
    }
}
