package com.bririro.app.ui.screens.epg

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.ui.model.guideLookupKey
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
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
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelEpgMapping
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.EpgOverrideCandidate
import com.bririro.domain.model.Program
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.Result
import com.bririro.domain.usecase.ScheduleRecordingCommand
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

enum class GuideDensity { COMPACT, COMFORTABLE, CINEMATIC }

enum class GuideChannelMode { ALL, SCHEDULED }

/** An overlapping recording schedule waiting for the user's choice. */
data class RecordingConflictInfo(val conflictingRecordings: List<RecordingItem>, val pendingRequest: RecordingRequest, val newTitle: String)

data class EpgUiState(
    val searchQuery: String = "",
    val scheduledOnly: Boolean = false,
    val channelMode: GuideChannelMode = GuideChannelMode.ALL,
    val guideDensity: GuideDensity = GuideDensity.COMFORTABLE,
    val currentProviderName: String? = null,
    val currentProviderId: Long? = null,
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: Long? = null,
    val unlockedCategoryIds: Set<Long> = emptySet(),
    val favoriteChannelIds: Set<Long> = emptySet(),
    val channels: List<Channel> = emptyList(),
    val programsByChannel: Map<String, List<Program>> = emptyMap(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val guideWindowStart: Long = 0L,
    val guideWindowEnd: Long = 0L,
    val hasMoreChannels: Boolean = false,
    val isReminderScheduled: Boolean = false,
    val message: String? = null,
    val pendingRecordingConflict: RecordingConflictInfo? = null,
    val timeFormat: String = ""
)

/**
 * The guide of the active source: one category's channels (60, then 60 more as the list nears its
 * end) with their programs from an hour ago to six hours ahead, filtered by the program search.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class EpgViewModel(
    private val providerDao: ProviderDao,
    private val categoryDao: CategoryDao,
    private val channelDao: ChannelDao,
    private val programDao: ProgramDao,
    private val favoriteRepository: FavoriteRepositoryImpl,
    private val preferences: PreferencesRepository,
    private val syncManager: SyncManager,
    internal val recordingManager: RecordingManager,
    internal val programReminderManager: ProgramReminderManager,
    internal val epgSourceRepository: EpgSourceRepository
) : ViewModel() {
    internal val _uiState = MutableStateFlow(EpgUiState())
    val uiState: StateFlow<EpgUiState> = _uiState.asStateFlow()
    internal val _overrideUiState = MutableStateFlow(EpgOverrideUiState())
    val overrideUiState: StateFlow<EpgOverrideUiState> = _overrideUiState.asStateFlow()
    private val selectedCategory = MutableStateFlow<Long?>(null)
    private val channelLimit = MutableStateFlow(PAGE_SIZE)
    private val searchQuery = MutableStateFlow("")
    private val scheduledOnly = MutableStateFlow(false)
    private val mappingRevision = MutableStateFlow(0)
    private var overrideSearch: Job? = null

    init {
        viewModelScope.launch { preferences.observeTimeFormat().collect { f -> _uiState.update { it.copy(timeFormat = f) } } }
        viewModelScope.launch {
            providerDao.getActive().flatMapLatest { provider ->
                if (provider == null) return@flatMapLatest flowOf(EpgUiState(isLoading = false, error = "NO_ACTIVE_PROVIDER"))
                val favorites = favoriteRepository.getFavorites(listOf(provider.id), ContentType.LIVE)
                combine(
                    categoryDao.getByProviderAndType(provider.id, ContentType.LIVE.name), favorites,
                    preferences.observeGuideDefaultCategory(), selectedCategory, preferences.observeHiddenCategories()
                ) { entities, favoriteList, defaultName, selected, hidden ->
                    val favoriteCategory = if (favoriteList.isEmpty()) emptyList() else listOf(Category(FAVORITES_ID, "", isVirtual = true))
                    val categories = favoriteCategory + entities.filterNot { it.id in hidden }.map { it.toDomain() }
                    categories to (selected ?: categories.firstOrNull { it.name == defaultName }?.id ?: categories.firstOrNull()?.id)
                }.flatMapLatest { (categories, categoryId) ->
                    val channels = when (categoryId) {
                        null -> flowOf(emptyList())
                        FAVORITES_ID -> LoadGuideChannelsForProviderMap1(favorites).transformLatest(LoadGuideChannelsForProviderFlatMapLatest(this@EpgViewModel, provider.id))
                        else -> channelDao.getByCategory(provider.id, categoryId).map { list -> list.map { it.toDomain() } }
                    }
                    combine(channels, favorites, channelLimit, combine(searchQuery, scheduledOnly, ::Pair), mappingRevision) { all, favoriteList, limit, (query, scheduled), _ ->
                        loadGuide(provider.id, all.take(limit), query, scheduled).copy(
                            currentProviderName = provider.name, currentProviderId = provider.id, categories = categories,
                            selectedCategoryId = categoryId, favoriteChannelIds = favoriteList.mapTo(mutableSetOf()) { it.contentId },
                            hasMoreChannels = all.size > limit, searchQuery = query, scheduledOnly = scheduled
                        )
                    }
                }
            }.collectLatest { state ->
                _uiState.update {
                    state.copy(
                        unlockedCategoryIds = it.unlockedCategoryIds, message = it.message, timeFormat = it.timeFormat, guideDensity = it.guideDensity,
                        pendingRecordingConflict = it.pendingRecordingConflict, isReminderScheduled = it.isReminderScheduled
                    )
                }
            }
        }
    }

    /** The window's programs of [page]; a channel with a saved mapping shows its mapped guide. */
    private suspend fun loadGuide(providerId: Long, page: List<Channel>, query: String, scheduled: Boolean): EpgUiState {
        val now = System.currentTimeMillis()
        val start = now - HOUR_MS
        val end = now + 6 * HOUR_MS
        val mappings = page.associateWith { epgSourceRepository.getChannelMapping(providerId, it.id)?.takeIf { m -> m.epgSourceId != null } }
        val channels = page.map { channel -> mappings[channel]?.let { channel.copy(epgChannelId = epgSourceRepository.mappedGuideKey(it)) } ?: channel }
        val keys = channels.mapNotNull { it.guideLookupKey() }
        val own = programDao.getForChannelsSync(providerId, keys, start, end).map { it.toDomain() }
        val mapped = mappings.values.filterNotNull().flatMap { epgSourceRepository.getMappedPrograms(it, start, end) }
        var programs = (own + mapped).groupBy { it.channelId }
        var shown = channels
        if (query.isNotBlank()) {
            programs = programs.mapValues { (_, list) -> list.filter { it.title.contains(query, ignoreCase = true) } }.filterValues { it.isNotEmpty() }
            shown = channels.filter { it.guideLookupKey() in programs }
        }
        if (scheduled) shown = shown.filter { programs[it.guideLookupKey()].orEmpty().isNotEmpty() }
        return EpgUiState(channels = shown, programsByChannel = programs, isLoading = false, guideWindowStart = start, guideWindowEnd = end)
    }

    fun selectCategory(categoryId: Long) {
        channelLimit.value = PAGE_SIZE
        selectedCategory.value = categoryId
    }

    fun isLocked(categoryId: Long?): Boolean {
        val category = _uiState.value.categories.firstOrNull { it.id == categoryId } ?: return false
        return (category.isUserProtected || category.isAdult) && category.id !in _uiState.value.unlockedCategoryIds && !preferences.verifyPin("")
    }

    fun verifyPin(pin: String): Boolean = preferences.verifyPin(pin)

    fun unlockCategory(categoryId: Long) = _uiState.update { it.copy(unlockedCategoryIds = it.unlockedCategoryIds + categoryId) }

    fun setSearchQuery(query: String) {
        searchQuery.value = query
    }

    fun setScheduledOnly(value: Boolean) {
        scheduledOnly.value = value
    }

    fun setDensity(density: GuideDensity) = _uiState.update { it.copy(guideDensity = density) }

    fun clearProgramSearch() {
        searchQuery.value = ""
    }

    fun requestMoreChannels() {
        if (_uiState.value.hasMoreChannels) channelLimit.update { it + PAGE_SIZE }
    }

    /** A guide refresh of the active source (and its external guides) through the sync manager. */
    fun refresh() {
        viewModelScope.launch {
            val provider = providerDao.getActive().first() ?: return@launch
            _uiState.update { it.copy(isLoading = true) }
            // A source that loads its guide with its catalogue refreshes both.
            if (provider.epgSyncMode == ProviderEpgSyncMode.BACKGROUND) syncManager.syncGuide(provider) else syncManager.syncCatalog(provider)
            mappingRevision.update { it + 1 }
        }
    }

    fun dismissMessage() = _uiState.update { it.copy(message = null) }

    suspend fun loadProgramReminderState(channel: Channel, program: Program) {
        val scheduled = programReminderManager.isScheduled(channel.providerId, channel.guideLookupKey().orEmpty(), program)
        _uiState.update { it.copy(isReminderScheduled = scheduled) }
    }

    fun toggleReminder(channel: Channel, program: Program) = viewModelScope.launch {
        toggleProgramReminderState(_uiState.value.isReminderScheduled, channel.providerId, channel.guideLookupKey().orEmpty(), program, channel)
    }

    fun recordProgram(channel: Channel, program: Program, recurrence: com.bririro.domain.model.RecordingRecurrence) =
        viewModelScope.launch { scheduleProgramRecording(channel, program, recurrence) }

    internal suspend fun scheduleRecording(command: ScheduleRecordingCommand): Result<RecordingItem> {
        val request = with(command) {
            RecordingRequest(providerId, channel.id, channel.name, streamUrl, program.startTime, program.endTime, customTitle ?: program.title, recurrence)
        }
        return when (val result = recordingManager.schedule(request)) {
            is RecordingResult.Scheduled -> Result.Success(result.item)
            is RecordingResult.Conflict -> Result.Error("Recording conflicts with ${result.conflicts.size} scheduled recording(s)")
        }
    }

    /** The conflict prompt's answer: replace stops the overlapping schedules first; null cancels. */
    fun resolveRecordingConflict(replace: Boolean?) {
        val conflict = _uiState.value.pendingRecordingConflict ?: return
        _uiState.update { it.copy(pendingRecordingConflict = null) }
        if (replace == null) return
        viewModelScope.launch {
            if (replace) conflict.conflictingRecordings.forEach { recordingManager.stop(it.id) }
            val result = recordingManager.schedule(conflict.pendingRequest, keepConflicts = !replace)
            if (result is RecordingResult.Scheduled) _uiState.update { it.copy(message = "Recording scheduled: ${conflict.newTitle}") }
        }
    }

    fun openEpgOverride(channel: Channel) {
        _overrideUiState.value = EpgOverrideUiState(channel = channel, isLoading = true)
        overrideSearch?.cancel()
        overrideSearch = viewModelScope.launch { loadEpgOverrideCandidates(true, channel, "") }
    }

    fun searchEpgOverride(query: String) {
        val channel = _overrideUiState.value.channel ?: return
        _overrideUiState.update { it.copy(searchQuery = query) }
        // The latest query wins: an earlier search still running is dropped.
        val previous = overrideSearch
        overrideSearch = viewModelScope.launch {
            previous?.cancelAndJoin()
            loadEpgOverrideCandidates(false, channel, query)
        }
    }

    fun saveEpgOverride(candidate: EpgOverrideCandidate) {
        val channel = _overrideUiState.value.channel ?: return
        _overrideUiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            epgSourceRepository.saveChannelMapping(ChannelEpgMapping(channel.providerId, channel.id, candidate.epgSourceId, candidate.epgChannelId, true))
            _overrideUiState.value = EpgOverrideUiState()
            mappingRevision.update { it + 1 }
        }
    }

    fun dismissEpgOverride() {
        _overrideUiState.value = EpgOverrideUiState()
    }

    /** The favourite channels in their saved order, of [providerId] only. */
    internal fun loadGuideChannelsByOrderedIds(ids: List<Long>, providerId: Long): Flow<List<Channel>> =
        LoadGuideChannelsByOrderedIdsFlow(channelDao.getByIds(ids).map { list -> list.map { it.toDomain() } }, providerId, ids)

    companion object {
        /** The virtual favourites category, as Live TV names it. */
        const val FAVORITES_ID = -999L
        private const val PAGE_SIZE = 60
        private const val HOUR_MS = 3_600_000L
    }
}
