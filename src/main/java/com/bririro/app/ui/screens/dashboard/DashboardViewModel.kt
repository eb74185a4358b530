package com.bririro.app.ui.screens.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.RecordingScheduleDao
import com.bririro.data.local.dao.channelIdsIn
import com.bririro.data.local.dao.SeriesDao
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.sync.SyncManager
import com.bririro.app.ui.screens.home.HomeViewModel
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.SyncState
import com.bririro.domain.repository.FavoriteRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The home dashboard of the active source, read from the database as it changes. */
@OptIn(ExperimentalCoroutinesApi::class)
class DashboardViewModel(
    providerDao: ProviderDao,
    private val channelDao: ChannelDao,
    private val categoryDao: CategoryDao,
    private val movieDao: MovieDao,
    private val seriesDao: SeriesDao,
    private val playbackHistoryDao: PlaybackHistoryDao,
    recordingScheduleDao: RecordingScheduleDao,
    private val favoriteRepository: FavoriteRepository,
    private val syncManager: SyncManager
) : ViewModel() {

    val uiState: StateFlow<DashboardUiState> = providerDao.getActive()
        .flatMapLatest { provider ->
            if (provider == null) flowOf(DashboardUiState()) else snapshotOf(provider).map { it.toUiState(provider) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardUiState())

    val recordingChannelIds: StateFlow<Set<Long>> = recordingScheduleDao.channelIdsIn(RecordingStatus.RECORDING, viewModelScope)

    val scheduledChannelIds: StateFlow<Set<Long>> = recordingScheduleDao.channelIdsIn(RecordingStatus.SCHEDULED, viewModelScope)

    private fun snapshotOf(provider: ProviderEntity): Flow<DashboardSnapshot> {
        val providerId = provider.id
        val favoriteIds = favoriteRepository.getFavorites(listOf(providerId), ContentType.LIVE)
            .map { favorites -> favorites.sortedBy { it.position }.map { it.contentId } }
        val history = playbackHistoryDao.getRecentlyWatchedByProvider(providerId, HISTORY_LIMIT)
            .map { rows -> rows.map { it.toDomain() } }
        val favoriteChannels = favoriteIds.flatMapLatest { ids -> channelsInOrder(ids, ids.toSet()) }
        val recentChannels = combine(history, favoriteIds) { watched, favorites ->
            watched.filter { it.contentType == ContentType.LIVE }.map { it.contentId }.distinct().take(RECENT_LIMIT) to favorites.toSet()
        }.flatMapLatest { (ids, favorites) -> channelsInOrder(ids, favorites) }
        val continueWatching = history.map { watched -> watched.filter(::isUnfinished).take(RECENT_LIMIT).map(::toUi) }
        val shelves = combine(
            favoriteChannels,
            recentChannels,
            continueWatching,
            movieDao.getRecent(providerId, RECENT_LIMIT),
            seriesDao.getRecent(providerId, RECENT_LIMIT)
        ) { favorites, recents, started, movies, series ->
            DashboardContentShelves(favorites, recents, started, movies.map { it.toDomain() }, series.map { it.toDomain() })
        }
        // All channels first, then the source's first live categories.
        val liveContext = categoryDao.getByProviderAndType(providerId, ContentType.LIVE.name).map { categories ->
            DashboardLiveContext(
                liveShortcuts = listOf(DashboardLiveShortcut(HomeViewModel.ALL_ID, null)) +
                    categories.take(SHORTCUT_LIMIT).map { DashboardLiveShortcut(it.id, it.name) }
            )
        }
        val counts = combine(
            channelDao.observeCountByProvider(providerId),
            movieDao.observeCountByProvider(providerId),
            seriesDao.observeCountByProvider(providerId)
        ) { live, movies, series -> Triple(live, movies, series) }
        val notice = syncManager.syncStates.map { states ->
            (states[providerId] as? SyncState.Syncing)?.let { DashboardUpdateNotice(it.progress) }
        }
        return combine(shelves, liveContext, counts, notice) { shelf, live, (liveCount, movieCount, seriesCount), update ->
            DashboardSnapshot(shelf, live, liveCount, movieCount, seriesCount, update)
        }
    }

    /** The channels with [ids], in that order; ids without a channel are dropped. */
    private fun channelsInOrder(ids: List<Long>, favorites: Set<Long>): Flow<List<Channel>> =
        if (ids.isEmpty()) flowOf(emptyList())
        else channelDao.getByIds(ids).map { rows ->
            val byId = rows.associateBy { it.id }
            ids.mapNotNull { id -> byId[id]?.toDomain(isFavorite = id in favorites) }
        }

    private fun isUnfinished(history: PlaybackHistory): Boolean =
        (history.contentType == ContentType.MOVIE || history.contentType == ContentType.SERIES_EPISODE) &&
            history.resumePositionMs > 0 &&
            (history.totalDurationMs <= 0 || history.resumePositionMs < history.totalDurationMs * FINISHED_SHARE)

    private fun toUi(history: PlaybackHistory) = PlaybackHistoryUi(
        history = history,
        progress = if (history.totalDurationMs > 0) (history.resumePositionMs.toFloat() / history.totalDurationMs).coerceIn(0f, 1f) else 0f,
        subtitle = history.episodeTitle ?: history.seasonNumber?.let { season -> "S$season E${history.episodeNumber ?: 0}" }
    )

    private fun DashboardSnapshot.toUiState(provider: ProviderEntity): DashboardUiState {
        val sections = buildList {
            if (liveChannelCount > 0) add(DashboardHomeSection.LIVE_SHORTCUTS)
            if (shelves.favoriteChannels.isNotEmpty()) add(DashboardHomeSection.FAVORITE_CHANNELS)
            if (shelves.recentChannels.isNotEmpty()) add(DashboardHomeSection.RECENT_CHANNELS)
            if (shelves.continueWatching.isNotEmpty()) add(DashboardHomeSection.CONTINUE_WATCHING)
            if (shelves.recentMovies.isNotEmpty()) add(DashboardHomeSection.RECENT_MOVIES)
            if (shelves.recentSeries.isNotEmpty()) add(DashboardHomeSection.RECENT_SERIES)
        }
        return DashboardUiState(
            providerName = provider.name,
            sections = sections,
            liveShortcuts = liveContext.liveShortcuts,
            favoriteChannels = shelves.favoriteChannels,
            recentChannels = shelves.recentChannels,
            continueWatching = shelves.continueWatching,
            recentMovies = shelves.recentMovies,
            recentSeries = shelves.recentSeries,
            currentCombinedProfileId = liveContext.currentCombinedProfileId,
            liveChannelCount = liveChannelCount,
            movieCount = movieCount,
            seriesCount = seriesCount,
            updateNotice = updateNotice
        )
    }

    private companion object {
        const val HISTORY_LIMIT = 100
        const val RECENT_LIMIT = 20
        const val SHORTCUT_LIMIT = 8
        // A movie or episode watched this far counts as finished.
        const val FINISHED_SHARE = 0.95
    }
}
