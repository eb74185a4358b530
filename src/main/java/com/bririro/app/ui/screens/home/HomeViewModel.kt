package com.bririro.app.ui.screens.home

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.mapper.toDomain
import com.bririro.data.repository.PreferencesRepository
import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Provider
import com.bririro.domain.model.Result
import kotlin.math.abs
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class HomeUiState(
    val provider: Provider? = null,
    val categories: List<Category> = emptyList(),
    val selectedCategory: Category? = null,
    val filteredChannels: List<Channel> = emptyList(),
    val isLoading: Boolean = true,
    val parentalControlLevel: Int = 0,
    val unlockedCategoryIds: Set<Long> = emptySet(),
    val liveTvChannelMode: LiveTvChannelMode = LiveTvChannelMode.CLASSIC,
    val previewChannelId: Long? = null,
    val showDialog: Boolean = false,
    val activeLiveSource: ActiveLiveSource? = null,
    val selectedCombinedSourceProviderId: Long? = null
)

/** Live TV of the active source: its live categories and the selected category's channels. */
@OptIn(ExperimentalCoroutinesApi::class)
class HomeViewModel(
    savedStateHandle: SavedStateHandle,
    providerDao: ProviderDao,
    categoryDao: CategoryDao,
    private val channelDao: ChannelDao,
    private val preferencesRepository: PreferencesRepository
) : ViewModel() {
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState
    internal val _preferredInitialCategoryId = MutableStateFlow(savedStateHandle.get<String>("categoryId")?.toLongOrNull())

    init {
        viewModelScope.launch { ChannelModeFlow(preferencesRepository.observeLiveTvChannelMode()).collect { LiveTvChannelModeUpdater(this@HomeViewModel)(it) } }
        viewModelScope.launch { preferencesRepository.observeParentalLevel().collect { level -> _uiState.update { it.copy(parentalControlLevel = level) } } }
        viewModelScope.launch {
            providerDao.getActive().flatMapLatest { entity ->
                val provider = entity?.toDomain()
                _uiState.update { it.copy(provider = provider, activeLiveSource = provider?.let { p -> ActiveLiveSource.ProviderSource(p.id) }) }
                if (provider == null) emptyFlow() else categoryDao.getByProviderAndType(provider.id, ContentType.LIVE.name)
                    .combine(preferencesRepository.observeHiddenCategories()) { list, hidden -> list.filterNot { it.id in hidden }.map { it.toDomain() } }
            }.collect { categories ->
                _uiState.update { it.copy(categories = categories) }
                val preferred = categories.firstOrNull { it.id == _preferredInitialCategoryId.value }
                _preferredInitialCategoryId.value = null
                val selected = preferred ?: categories.firstOrNull { it.id == _uiState.value.selectedCategory?.id } ?: categories.firstOrNull()
                if (selected != null && selected.id != _uiState.value.selectedCategory?.id) selectCategory(selected)
            }
        }
        viewModelScope.launch {
            _uiState.map { state -> state.provider?.id?.let { it to state.selectedCategory } }.filterNotNull().distinctUntilChanged()
                .flatMapLatest { (providerId, category) ->
                    if (category == null) emptyFlow() else channelDao.getByCategory(providerId, category.id)
                }
                .collectLatest { channels -> _uiState.update { it.copy(filteredChannels = channels.map { c -> c.toDomain() }, isLoading = false) } }
        }
    }

    /** Adult or user-protected categories stay locked at parental levels 1 and 2 until unlocked. */
    fun isCategoryLocked(category: Category): Boolean = (category.isAdult || category.isUserProtected) &&
        _uiState.value.parentalControlLevel in 1..2 && !_uiState.value.unlockedCategoryIds.contains(abs(category.id))

    /** Adult or user-protected channels lock as their categories do, unless their category was unlocked. */
    fun isChannelLocked(channel: Channel): Boolean = (channel.isAdult || channel.isUserProtected) &&
        _uiState.value.parentalControlLevel in 1..2 && !_uiState.value.unlockedCategoryIds.contains(abs(channel.categoryId ?: 0L))

    /** In PRO mode the first click marks a channel for preview; a second click opens it. */
    fun previewChannel(channel: Channel) = _uiState.update { it.copy(previewChannelId = channel.id) }

    /** The preview is a marked row without its own player, so there is no playback to hand over. */
    fun beginPreviewHandoff(channel: Channel): Boolean = false

    fun clearPreview() = _uiState.update { it.copy(previewChannelId = null) }

    fun verifyPin(pin: String): Boolean = preferencesRepository.verifyPin(pin)

    /** Unlocks [category] for this visit and selects it when [pin] is right. */
    fun unlockCategoryWithPin(category: Category, pin: String): Result<Unit> {
        if (!verifyPin(pin)) return Result.Error("Incorrect PIN")
        _uiState.update { it.copy(unlockedCategoryIds = it.unlockedCategoryIds + abs(category.id)) }
        selectCategory(category)
        return Result.Success(Unit)
    }

    fun selectCategory(category: Category) {
        _uiState.update { it.copy(selectedCategory = category, isLoading = true) }
    }
}
