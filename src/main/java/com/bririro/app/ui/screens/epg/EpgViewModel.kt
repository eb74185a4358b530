/*
 * Builds the guide's state in two stages. First, the chosen live source and the active provider
 * are resolved, and each new result restarts the guide observation. `observeGuide` combines
 * categories, hidden ids, favourites and a selection seed into a `GuideBaseRequest`, loads that
 * category's channels, and hands them to a publish callback that ends in `publishGuideSnapshot`
 * writing `baseGuideSnapshot`. Second, that snapshot is combined with the search query, the
 * scheduled-only flag and the density into the presentation state that fills `_uiState`. Paging
 * goes through a single prefetched page. Xtream channels without stored programs can be filled
 * from `get_short_epg`. User selections bump `selectionVersion`, while `reload` moves the anchor
 * time and bumps `mappingRevision` to rebuild everything.
 */
package com.bririro.app.ui.screens.epg

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.ui.model.categorySortMode
import com.bririro.app.ui.model.guideLookupKey
import com.bririro.app.ui.screens.home.HomeViewModel
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.CombinedM3uProfileDao
import com.bririro.data.local.dao.ProgramDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.manager.RecordingManager
import com.bririro.data.manager.RecordingResult
import com.bririro.data.manager.reminder.ProgramReminderManager
import com.bririro.data.mapper.toDomain
import com.bririro.data.repository.EpgSourceRepository
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.PreferencesRepository
import com.bririro.data.sync.SyncManager
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelEpgMapping
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.EpgOverrideCandidate
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Program
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.Result
import com.bririro.domain.repository.ChannelRepository
import com.bririro.domain.usecase.GetCustomCategories
import com.bririro.domain.usecase.ScheduleRecordingCommand
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The source [id] as the guide reads it. */
internal suspend fun ProviderDao.getProvider(id: Long): Provider? = getById(id)?.toDomain()

/**
 * The names are also the screen's chip keys, so renaming an entry changes which key selects it.
 */
enum class GuideDensity { COMPACT, COMFORTABLE, CINEMATIC }

/**
 * Derived from `scheduledOnly` in the presentation pipeline rather than set on its own.
 */
enum class GuideChannelMode { ALL, SCHEDULED }

/** An overlapping recording schedule waiting for the user's choice. */
data class RecordingConflictInfo(val conflictingRecordings: List<RecordingItem>, val pendingRequest: RecordingRequest, val newTitle: String)

/**
 * The `isLoading` default of true makes the screen show the grid, not the empty message, until the
 * first load reports.
 */
data class EpgUiState(
    val searchQuery: String = "",
    val scheduledOnly: Boolean = false,
    val channelMode: GuideChannelMode = GuideChannelMode.ALL,
    val guideDensity: GuideDensity = GuideDensity.COMFORTABLE,
    val currentProviderName: String? = null,
    val providerSourceLabel: String = "",
    val providerArchiveSummary: String = "",
    val currentProviderId: Long? = null,
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: Long? = null,
    val parentalControlLevel: Int = 0,
    val showFavoritesOnly: Boolean = false,
    val unlockedCategoryIds: Set<Long> = emptySet(),
    val favoriteChannelIds: Set<Long> = emptySet(),
    val channels: List<Channel> = emptyList(),
    val programsByChannel: Map<String, List<Program>> = emptyMap(),
    val isLoading: Boolean = true,
    val isLoadingCategories: Boolean = true,
    val error: String? = null,
    val availableChannelCount: Int = 0,
    val scheduledChannelCount: Int = 0,
    val failedScheduleCount: Int = 0,
    val lastUpdatedAt: Long? = null,
    val isGuideStale: Boolean = false,
    val guideAnchorTime: Long = 0L,
    val guideWindowStart: Long = 0L,
    val guideWindowEnd: Long = 0L,
    val hasMoreChannels: Boolean = false,
    val isReminderScheduled: Boolean = false,
    val message: String? = null,
    val pendingRecordingConflict: RecordingConflictInfo? = null,
    val timeFormat: String = ""
)

/**
 * The guide of the active source (or of a combined M3U profile): one category's channels (60, then
 * the prefetched next 60 as the list nears its end) with their programs from an hour before the
 * anchor time to six hours after it, filtered by the program search.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class EpgViewModel(
    internal val providerRepository: ProviderDao,
    private val categoryDao: CategoryDao,
    private val channelDao: ChannelDao,
    private val programDao: ProgramDao,
    private val favoriteRepository: FavoriteRepositoryImpl,
    internal val channelRepository: ChannelRepository,
    internal val getCustomCategories: GetCustomCategories,
    private val combinedM3uProfileDao: CombinedM3uProfileDao,
    private val preferences: PreferencesRepository,
    private val syncManager: SyncManager,
    internal val recordingManager: RecordingManager,
    internal val programReminderManager: ProgramReminderManager,
    internal val epgSourceRepository: EpgSourceRepository
) : ViewModel() {
    // Internal so that guide helpers in this module can update it; writers go through `update` so
    // concurrent changes are not lost.
    internal val _uiState = MutableStateFlow(EpgUiState())
    val uiState: StateFlow<EpgUiState> = _uiState.asStateFlow()
    internal val _overrideUiState = MutableStateFlow(EpgOverrideUiState())
    val overrideUiState: StateFlow<EpgOverrideUiState> = _overrideUiState.asStateFlow()
    // The loaded guide before search and filtering; null until the first publish. The publish,
    // fallback enrichment and prefetched pages all write here.
    internal val baseGuideSnapshot = MutableStateFlow<GuideBaseSnapshot?>(null)
    // At most one fallback fetch runs at a time; a new schedule cancels the old one.
    internal var guideFallbackJob: Job? = null
    /** The live source chosen for the guide; null follows the active source (nothing selects a combined profile yet). */
    private val liveSource = MutableStateFlow<ActiveLiveSource?>(null)
    // `NO_CATEGORY` means no category has been chosen yet.
    private val selectedCategory = MutableStateFlow(NO_CATEGORY)
    // True until `finalizeStartupCategory`; while true, the saved default category may be picked
    // by name.
    private val startupPending = MutableStateFlow(true)
    // `MutableStateFlow` drops values equal to the current one, so re-selecting the same category
    // id would not emit. Bumping the version makes every selection produce a new request.
    private val selectionVersion = MutableStateFlow(0)
    // Fixed at creation; only `reload` moves it.
    private val anchorTime = MutableStateFlow(System.currentTimeMillis())
    private val searchQuery = MutableStateFlow("")
    private val scheduledOnly = MutableStateFlow(false)
    private val density = MutableStateFlow(GuideDensity.COMFORTABLE)
    // Bumped by `reload` so the seed changes, and the guide is rebuilt even when nothing else did.
    private val mappingRevision = MutableStateFlow(0)
    // The full channel list of the current selection, which paging slices into pages.
    private var guideChannels = emptyList<Channel>()
    // The running page load, paired with the snapshot it was built from; `requestMoreChannels`
    // consumes it once.
    private var prefetch: Pair<Deferred<GuidePrefetchedPage?>, GuideBaseSnapshot>? = null
    private var overrideSearch: Job? = null

    init {
        // Follows the time format preference for the life of the view model.
        viewModelScope.launch { preferences.observeTimeFormat().collect { f -> _uiState.update { it.copy(timeFormat = f) } } }
        viewModelScope.launch {
            // `collectLatest` cancels the previous source's observation whenever the chosen source
            // or the active provider changes.
            combine(liveSource, providerRepository.getActive().map { it?.toDomain() }) { source, provider -> LiveSourceResolver()(source, provider) }
                .collectLatest { observeGuideBaseSelection(it) }
        }
        viewModelScope.launch {
            // `scheduledOnly` feeds in twice, as the flag and as the derived mode. `collectLatest`
            // drops an unfinished apply when any input changes.
            combine(baseGuideSnapshot, searchQuery, scheduledOnly, scheduledOnly.map { if (it) GuideChannelMode.SCHEDULED else GuideChannelMode.ALL }, density, ::createGuidePresentationState)
                .collectLatest { applyGuidePresentation(it) }
        }
    }

    // A single provider's guide, published with the provider type's name as its source label and
    // an empty archive summary.
    internal suspend fun observeSingleProviderGuide(provider: Provider) = observeGuide(listOf(provider.id), provider.id) { request, categories, selection ->
        publishSingleProviderGuide(provider, request, provider.type.name, "", categories, selection)
    }

    /** A combined profile's guide: its members' channels (members are not stored yet, so a profile has none). */
    internal suspend fun observeCombinedGuide(profileId: Long) {
        // An unknown profile id returns without publishing anything.
        val profile = combinedM3uProfileDao.getById(profileId) ?: return
        // The member id flow is a fixed empty list, so `observeGuide` runs with no providers and
        // `merged` gives it empty category and channel lists.
        CombinedProviderIdsFlow(flowOf(emptyList())).collectLatest { ids ->
            observeGuide(ids, COMBINED_ID) { request, categories, selection -> GuideSnapshotLoader(this, request, profile.name, categories)(selection) }
        }
    }

    /** Categories, the selection request and the selected category's channels of [providerIds], published on each change. */
    private suspend fun observeGuide(
        providerIds: List<Long>,
        providerId: Long,
        publish: suspend (GuideBaseRequest, List<Category>, GuideChannelSelection) -> Unit
    ) {
        val favorites = favoriteRepository.getFavorites(providerIds, ContentType.LIVE)
        val hidden = preferences.observeHiddenCategories()
        // One category flow per provider, merged; hidden categories are removed before mapping to
        // domain objects.
        val ownCategories = providerIds.map { categoryDao.getByProviderAndType(it, ContentType.LIVE.name) }.merged()
            .combine(hidden) { list, hiddenIds -> list.filterNot { it.id in hiddenIds }.map { it.toDomain() } }
        @Suppress("UNCHECKED_CAST")
        val custom = flowOf(providerIds).transformLatest<List<Long>, Any?> { LiveCustomCategoriesFlow(this@EpgViewModel).invoke(this, it) }.map { it as List<Category> }
        // The set of custom category ids is derived once here, for the membership checks in the
        // request and in `guideChannels`.
        val categoryData = combine(ownCategories, custom, custom.map { list -> list.mapTo(mutableSetOf()) { it.id } }, preferences.categorySortMode(ContentType.LIVE), ::buildGuideCategoryData)
        // Only while startup is pending: the first own category whose name equals the saved
        // default. For example, default "News" and a category "News" with id 12 give 12, then null
        // once startup ends.
        val startupCategory = combine(startupPending, preferences.observeGuideDefaultCategory(), ownCategories) { pending, name, list ->
            list.firstOrNull { pending && it.name == name }?.id
        }
        val seed = combine(selectedCategory, startupCategory, anchorTime, favorites.map { it.isNotEmpty() }, mappingRevision, ::guideSelectionSeed)
        val request = combine(combine(seed, selectionVersion, ::guideSelectionState), categoryData.map { it.customCategoryIds }, ::buildGuideSelectionRequest)
        // A category that cannot be resolved becomes `NO_CATEGORY`. `favoritesOnly` holds only
        // when the resolved category is favourites.
        combine(request, categoryData, favorites, hidden) { selection, data, favoriteList, hiddenIds ->
            val categories = data.withStartupSelection(selection.isStartupSelection).guideCategories(favoriteList.isNotEmpty())
            val resolved = resolveGuideCategory(categories, selection.requestedCategoryId, ::isLocked) ?: NO_CATEGORY
            GuideBaseRequest(
                resolved, selection.favoritesOnly && resolved == HomeViewModel.FAVORITES_ID, selection.customCategoryIds, hiddenIds, selection.anchorTime, selection.version
            ) to categories
        }.distinctUntilChanged().flatMapLatest { (base, categories) ->
            combine(guideChannels(providerIds, providerId, base, favorites), favorites) { channels, favoriteList ->
                Triple(base, categories, buildGuideChannelSelection(base, GuideChannelSelector(base)(channels, favoriteList).channels, favoriteList))
            }
        }.collectLatest { (base, categories, selection) -> publish(base, categories, selection) }
    }

    /** Favourites in their saved order, a group's members in theirs, or a category's channels. */
    private fun guideChannels(providerIds: List<Long>, providerId: Long, request: GuideBaseRequest, favorites: Flow<List<Favorite>>): Flow<List<Channel>> {
        val categoryId = request.resolvedCategoryId
        return when {
            // Favourites are loaded by id in saved order, under `ALL_ID`.
            categoryId == HomeViewModel.FAVORITES_ID ->
                PreferredChannelIdsFlow(favorites).transformLatest(PreferredGuideChannelsTransform(this, providerId, HomeViewModel.ALL_ID))
            // A custom category's id is the negation of its group id, so category -7 reads group
            // 7's members.
            categoryId in request.customCategoryIds ->
                GroupMemberIdsFlow(favoriteRepository.getGroupMembers(-categoryId)).transformLatest(GroupGuideChannelsTransform(this, providerId))
            else -> providerIds.map { channelRepository.getChannelsByCategory(it, categoryId) }.merged()
        }
    }

    // With no flows at all, downstream still receives one empty list.
    private fun <T> List<Flow<List<T>>>.merged(): Flow<List<T>> = if (isEmpty()) flowOf(emptyList()) else combine(this) { lists -> lists.flatMap { it } }

    /** The window's programs of [channels]; a channel with a saved mapping shows its mapped guide. */
    internal suspend fun loadGuidePrograms(providerId: Long, channels: List<Channel>, windowStart: Long, windowEnd: Long): GuidePrograms {
        // Only mappings with a guide source count. The lookups run one channel after another.
        val mappings = channels.associateWith { epgSourceRepository.getChannelMapping(providerId, it.id)?.takeIf { m -> m.epgSourceId != null } }
        // A mapped channel's guide key is replaced by its mapped key, so the own-program lookup
        // and the program map use the mapped guide.
        val mapped = channels.map { channel -> mappings[channel]?.let { channel.copy(epgChannelId = epgSourceRepository.mappedGuideKey(it)) } ?: channel }
        // Channels with no guide lookup key are left out of the query and get no stored programs.
        val own = programDao.getForChannelsSync(providerId, mapped.mapNotNull { it.guideLookupKey() }, windowStart, windowEnd).map { it.toDomain() }
        val external = mappings.values.filterNotNull().flatMap { epgSourceRepository.getMappedPrograms(it, windowStart, windowEnd) }
        // Programs are keyed by their channel id, which must equal the key the grid uses for each
        // channel.
        return GuidePrograms(mapped, (own + external).groupBy { it.channelId })
    }

    /** Programs of channels from several sources, each from its own source's guide. */
    internal suspend fun loadCombinedGuidePrograms(channels: List<Channel>, windowStart: Long, windowEnd: Long): GuidePrograms {
        // Each provider's channels are loaded against that provider's own guide.
        val parts = channels.groupBy { it.providerId }.map { (id, list) -> loadGuidePrograms(id, list, windowStart, windowEnd) }
        val byId = parts.flatMap { it.channels }.associateBy { it.id }
        // `getValue` restores the caller's channel order from the per-provider parts. When
        // merging, a later part's entry replaces an earlier one with the same key.
        return GuidePrograms(channels.map { byId.getValue(it.id) }, parts.fold(emptyMap()) { all, part -> all + part.programsByChannel })
    }

    internal suspend fun publishGuideSnapshot(
        providerId: Long,
        providerName: String,
        providerSourceLabel: String,
        providerArchiveSummary: String,
        activeProviderCategories: List<Category>,
        request: GuideBaseRequest,
        selection: GuideChannelSelection,
        result: GuidePrograms
    ) {
        // A page prefetched for the previous snapshot no longer fits, so it is cancelled and
        // dropped.
        prefetch?.first?.cancel()
        prefetch = null
        guideChannels = selection.channels
        // The parental level is read once per publish, not followed.
        val level = preferences.observeParentalLevel().first()
        val updatedAt = providerRepository.getById(providerId)?.lastSyncedAt
        // More channels remain whenever the selection is longer than the loaded result. For
        // example, 150 selected with 60 loaded leaves more to page in.
        baseGuideSnapshot.value = GuideBaseSnapshot(
            providerId, providerName, providerSourceLabel, providerArchiveSummary, activeProviderCategories, request.resolvedCategoryId, level,
            request.favoritesOnly, selection.favoriteIds, 0, updatedAt, request.anchorTime, request.windowStart, request.windowEnd,
            selection.channels, result.channels, result.programsByChannel, result.channels.size, selection.channels.size > result.channels.size
        )
    }

    /** Shown Xtream channels without stored programs get theirs from get_short_epg; an earlier fetch stops. */
    internal fun scheduleGuideFallbackEnrichment(context: GuideFallbackContext, visibleChannels: List<Channel>, programsByChannel: Map<String, List<Program>>) {
        guideFallbackJob?.cancel()
        // Only channels with a stream id, a guide key and no programs in the window are fetched.
        val missing = visibleChannels.filter { it.streamId > 0 && it.guideLookupKey() != null && programsByChannel[it.guideLookupKey()].isNullOrEmpty() }
        if (missing.isEmpty()) return
        guideFallbackJob = viewModelScope.launch {
            // Providers other than Xtream Codes get no fallback.
            val provider = providerRepository.getById(context.providerId)?.takeIf { it.type == ProviderType.XTREAM_CODES } ?: return@launch
            val credentials = syncManager.xtreamCredentials(provider)
            val fetched = missing.associate { channel ->
                val key = channel.guideLookupKey().orEmpty()
                // A failed fetch counts as no programs, so one channel's failure does not stop the
                // others.
                key to runCatching { syncManager.xtreamClient.getShortEpg(credentials, channel.streamId) }.getOrDefault(emptyList())
                    .map { Program(providerId = provider.id, channelId = key, title = it.title, description = it.description, startTime = it.startMillis, endTime = it.endMillis) }
                    .filter { it.endTime > context.windowStart && it.startTime < context.windowEnd }
                    .sortedWith(ProgramStartTimeComparator())
            }.filterValues { it.isNotEmpty() }
            if (fetched.isEmpty()) return@launch
            // The guide may have moved on during the fetch. The results are merged only if the
            // snapshot still shows the same provider and category, and fetched keys replace
            // existing ones.
            baseGuideSnapshot.update { snapshot ->
                if (snapshot?.providerId != context.providerId || snapshot.selectedCategoryId != context.selectedCategoryId) snapshot
                else snapshot.copy(baseProgramsByChannel = snapshot.baseProgramsByChannel + fetched)
            }
        }
    }

    /** Loads the next 60 channels' programs in the background; [requestMoreChannels] shows them. */
    internal fun schedulePrefetchNextPage(snapshot: GuideBaseSnapshot) {
        if (!snapshot.rawHasMore) return
        // The next slice of the full list. With `nextRawOffset` at 60, this takes channels 60 to
        // 119.
        val page = guideChannels.drop(snapshot.nextRawOffset).take(PAGE_SIZE)
        // `async` starts loading at once in `viewModelScope`; the pair keeps the snapshot the page
        // extends.
        prefetch = viewModelScope.async {
            if (page.isEmpty()) return@async null
            val programs = if (snapshot.providerId == COMBINED_ID) loadCombinedGuidePrograms(page, snapshot.guideWindowStart, snapshot.guideWindowEnd)
            else loadGuidePrograms(snapshot.providerId, page, snapshot.guideWindowStart, snapshot.guideWindowEnd)
            // The offset after this page, e.g. 60 + 60 = 120.
            GuidePrefetchedPage(programs.channels, programs, snapshot.nextRawOffset + page.size)
        } to snapshot
    }

    /**
     * The startup category is settled: it becomes the selection, before startup ends, so that no
     * request falls back to the first category in between.
     */
    internal fun finalizeStartupCategory(categoryId: Long) {
        selectedCategory.value = categoryId
        startupPending.value = false
    }

    fun selectCategory(categoryId: Long) {
        selectedCategory.value = categoryId
        selectionVersion.update { it + 1 }
    }

    // A null or unknown category id counts as unlocked.
    fun isLocked(categoryId: Long?): Boolean = _uiState.value.categories.firstOrNull { it.id == categoryId }?.let(::isLocked) ?: false

    // Locked when the category is user-protected or adult, has not been unlocked during this view
    // model's life, and the PIN check in the last clause fails.
    private fun isLocked(category: Category): Boolean =
        (category.isUserProtected || category.isAdult) && category.id !in _uiState.value.unlockedCategoryIds && !preferences.verifyPin("")

    fun verifyPin(pin: String): Boolean = preferences.verifyPin(pin)

    // Unlocks last while this view model lives; nothing here removes an id again.
    fun unlockCategory(categoryId: Long) = _uiState.update { it.copy(unlockedCategoryIds = it.unlockedCategoryIds + categoryId) }

    fun setSearchQuery(query: String) {
        searchQuery.value = query
    }

    fun setScheduledOnly(value: Boolean) {
        scheduledOnly.value = value
    }

    fun setDensity(value: GuideDensity) {
        density.value = value
    }

    fun clearProgramSearch() {
        searchQuery.value = ""
    }

    fun requestMoreChannels() {
        // Does nothing when no page is prefetched. The page is taken before it is applied, so
        // repeated calls cannot apply it twice.
        val (page, snapshot) = prefetch ?: return
        prefetch = null
        viewModelScope.launch { applyPrefetchedGuidePage(page, snapshot) }
    }

    /** A guide refresh of the active source (and its external guides) through the sync manager. */
    fun refresh() {
        viewModelScope.launch {
            // Without an active provider nothing happens, and `isLoading` is left as it was.
            val provider = providerRepository.getActive().first() ?: return@launch
            _uiState.update { it.copy(isLoading = true) }
            // A source that loads its guide with its catalogue refreshes both.
            if (provider.epgSyncMode == ProviderEpgSyncMode.BACKGROUND) syncManager.syncGuide(provider) else syncManager.syncCatalog(provider)
            // Once the sync returns, the guide is rebuilt and anchored at the current time.
            reload()
        }
    }

    fun dismissMessage() = _uiState.update { it.copy(message = null) }

    suspend fun loadProgramReminderState(channel: Channel, program: Program) {
        // A channel with no guide key is looked up under an empty key.
        val scheduled = programReminderManager.isScheduled(channel.providerId, channel.guideLookupKey().orEmpty(), program)
        _uiState.update { it.copy(isReminderScheduled = scheduled) }
    }

    fun toggleReminder(channel: Channel, program: Program) = viewModelScope.launch {
        // Toggles from the state last loaded for the open program.
        toggleProgramReminderState(_uiState.value.isReminderScheduled, channel.providerId, channel.guideLookupKey().orEmpty(), program, channel)
    }

    fun recordProgram(channel: Channel, program: Program, recurrence: com.bririro.domain.model.RecordingRecurrence) =
        viewModelScope.launch { scheduleProgramRecording(channel, program, recurrence) }

    internal suspend fun scheduleRecording(command: ScheduleRecordingCommand): Result<RecordingItem> {
        val request = with(command) {
            RecordingRequest(providerId, channel.id, channel.name, streamUrl, program.startTime, program.endTime, customTitle ?: program.title, recurrence)
        }
        // A conflict becomes an error carrying the number of overlapping recordings.
        return when (val result = recordingManager.schedule(request)) {
            is RecordingResult.Scheduled -> Result.Success(result.item)
            is RecordingResult.Conflict -> Result.Error("Recording conflicts with ${result.conflicts.size} scheduled recording(s)")
        }
    }

    /** The conflict prompt's answer: replace stops the overlapping schedules first; null cancels. */
    fun resolveRecordingConflict(replace: Boolean?) {
        val conflict = _uiState.value.pendingRecordingConflict ?: return
        // The prompt is cleared before any work, so the dialog closes at once; null stops here.
        _uiState.update { it.copy(pendingRecordingConflict = null) }
        if (replace == null) return
        viewModelScope.launch {
            // Replacing stops every overlapping recording first. Keeping schedules alongside them
            // with `keepConflicts` set to true.
            if (replace) conflict.conflictingRecordings.forEach { recordingManager.stop(it.id) }
            val result = recordingManager.schedule(conflict.pendingRequest, keepConflicts = !replace)
            // The confirmation message is shown only when scheduling succeeds.
            if (result is RecordingResult.Scheduled) _uiState.update { it.copy(message = "Recording scheduled: ${conflict.newTitle}") }
        }
    }

    fun openEpgOverride(channel: Channel) {
        _overrideUiState.value = EpgOverrideUiState(channel = channel, isLoading = true)
        // Any running search is cancelled, and candidates load for an empty query.
        overrideSearch?.cancel()
        overrideSearch = viewModelScope.launch { loadEpgOverrideCandidates(true, channel, "") }
    }

    fun searchEpgOverride(query: String) {
        val channel = _overrideUiState.value.channel ?: return
        _overrideUiState.update { it.copy(searchQuery = query) }
        // The latest query wins: an earlier search still running is dropped.
        val previous = overrideSearch
        overrideSearch = viewModelScope.launch {
            // Waits for the earlier search to finish cancelling, so it cannot write its results
            // after this one.
            previous?.cancelAndJoin()
            loadEpgOverrideCandidates(false, channel, query)
        }
    }

    fun saveEpgOverride(candidate: EpgOverrideCandidate) {
        val channel = _overrideUiState.value.channel ?: return
        _overrideUiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            epgSourceRepository.saveChannelMapping(ChannelEpgMapping(channel.providerId, channel.id, candidate.epgSourceId, candidate.epgChannelId, true))
            // Resetting the state closes the dialog; the reload then picks up the new mapping.
            _overrideUiState.value = EpgOverrideUiState()
            reload()
        }
    }

    fun dismissEpgOverride() {
        _overrideUiState.value = EpgOverrideUiState()
    }

    /** Loads the guide again, anchored at now. */
    private fun reload() {
        anchorTime.value = System.currentTimeMillis()
        // The revision bump forces a rebuild even if the clock reads the same millisecond as the
        // anchor.
        mappingRevision.update { it + 1 }
    }

    /** The channels [ids] in that order, of [providerId] only (of any source for a combined profile). */
    internal fun loadGuideChannelsByOrderedIds(ids: List<Long>, providerId: Long): Flow<List<Channel>> =
        LoadGuideChannelsByOrderedIdsFlow(channelDao.getByIds(ids).map { list -> list.map { it.toDomain() } }, providerId.takeIf { it != COMBINED_ID }, ids)

    companion object {
        // A sentinel no real category id is expected to take.
        private const val NO_CATEGORY = Long.MIN_VALUE
        /** The provider id a combined profile's guide is published under. */
        internal const val COMBINED_ID = 0L
        // Channels per page, for both the first load and each prefetch.
        internal const val PAGE_SIZE = 60
    }
}
