/*
 * Builds the series detail state from local storage. It observes the series row for the route id.
 * For each row it combines that row's stored episodes, the provider's favourites, the series'
 * playback history, the chosen season number and the episode sync result into one
 * SeriesDetailUiState. init starts the sync once, and its result in fetch drives loading and
 * error. selectSeason and toggleFavorite only write, to the selection flow or the repository, and
 * their effect returns through the observed sources. playerRequest and resumeEpisode read the
 * latest uiState.value.
 */
package com.bririro.app.ui.screens.series

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.navigation.PlayerNavigationRequest
import com.bririro.data.local.dao.EpisodeDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.SeriesDao
import com.bririro.data.mapper.toDomain
import com.bririro.data.sync.SyncManager
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Episode
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Result
import com.bririro.domain.model.Season
import com.bririro.domain.model.Series
import com.bririro.domain.repository.FavoriteRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** A series with its seasons in order; [resume] is the episode watched last, while it is unfinished. */
data class SeriesDetailUiState(
    val isLoading: Boolean = true,
    val series: Series? = null,
    val seasons: List<Season> = emptyList(),
    val selectedSeason: Season? = null,
    val resume: PlaybackHistory? = null,
    val error: String? = null
)

/** The series of the route's `id`; its episodes are fetched from the source when it opens. */
@OptIn(ExperimentalCoroutinesApi::class)
class SeriesDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val seriesDao: SeriesDao,
    private val episodeDao: EpisodeDao,
    private val playbackHistoryDao: PlaybackHistoryDao,
    private val favoriteRepository: FavoriteRepository,
    private val syncManager: SyncManager
) : ViewModel() {
    /**
     * A missing or non-numeric id becomes 0L, which is then observed and synced like any other id.
     */
    private val seriesId: Long = savedStateHandle.get<String>("id")?.toLongOrNull() ?: 0L
    /**
     * Null means the user has not picked a season yet, so the state falls back to the resume
     * season, then to the first season.
     */
    private val selectedSeasonNumber = MutableStateFlow<Int?>(null)
    /**
     * fetch starts as Loading so that the first states report loading until syncSeriesEpisodes
     * returns.
     */
    private val fetch = MutableStateFlow<Result<Unit>>(Result.Loading)

    /**
     * flatMapLatest cancels the previous inner combine whenever the row emits again, so the
     * queries always use the current row's provider and id.
     */
    val uiState: StateFlow<SeriesDetailUiState> = seriesDao.observeById(seriesId)
        .flatMapLatest { row ->
            if (row == null) return@flatMapLatest fetch.map { SeriesDetailUiState(isLoading = it is Result.Loading) }
            // These are favourites of the row's provider for series. The series counts as a
            // favourite when any favourite's contentId equals its id.
            val favorites = favoriteRepository.getFavorites(listOf(row.providerId), ContentType.SERIES)
            // The provider's history is narrowed to episode entries of this series, which is all
            // that the resume choice below should see.
            val history = playbackHistoryDao.getByProvider(row.providerId).map { rows ->
                rows.map { it.toDomain() }.filter { it.seriesId == row.id && it.contentType == ContentType.SERIES_EPISODE }
            }
            // combine emits only after each of the five sources has emitted once. After that, any
            // change in any source rebuilds the whole state.
            combine(episodeDao.getBySeries(row.id), favorites, history, selectedSeasonNumber, fetch) { episodes, favs, watched, selected, result ->
                val seasons = seasonsOf(episodes.map { it.toDomain() })
                // The most recently watched entry is kept only if it was started and is
                // unfinished. A duration of zero or less counts as unknown. For example, 1 000 ms
                // with duration 0 is kept; 600 000 of 600 000 ms is dropped.
                val resume = watched.maxByOrNull { it.lastWatchedAt }
                    ?.takeIf { it.resumePositionMs > 0 && (it.totalDurationMs <= 0 || it.resumePositionMs < it.totalDurationMs) }
                // The season comes from the explicit choice, else from the resume entry's season,
                // else the first season. For seasons 1, 2 and 3 with no choice and resume in
                // season 2, season 2 is shown. A chosen number that no longer exists falls back to
                // season 1.
                SeriesDetailUiState(
                    isLoading = seasons.isEmpty() && result is Result.Loading,
                    series = row.toDomain().copy(isFavorite = favs.any { it.contentId == row.id }),
                    seasons = seasons,
                    selectedSeason = seasons.firstOrNull { it.seasonNumber == (selected ?: resume?.seasonNumber) } ?: seasons.firstOrNull(),
                    resume = resume,
                    error = (result as? Result.Error)?.message
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SeriesDetailUiState())

    /**
     * The sync runs once per view model instance. Whether it returns success or an error, the
     * result replaces Loading and so ends the loading state.
     */
    init {
        viewModelScope.launch { fetch.value = syncManager.syncSeriesEpisodes(seriesId) }
    }

    /**
     * Only the number is stored, so the choice survives the episode lists being rebuilt from a
     * fresh query.
     */
    fun selectSeason(season: Season) {
        selectedSeasonNumber.value = season.seasonNumber
    }

    /**
     * The action depends on the flag in the current state. Before a series is loaded this does
     * nothing.
     */
    fun toggleFavorite() {
        val series = uiState.value.series ?: return
        viewModelScope.launch {
            // series is the copy captured before launch, so a state change while the call runs
            // does not switch between add and remove.
            if (series.isFavorite) favoriteRepository.removeFavorite(series.providerId, series.id, ContentType.SERIES)
            else favoriteRepository.addFavorite(series.providerId, series.id, ContentType.SERIES)
        }
    }

    /** What the player needs to play [episode]: its stream and its place in the series, for the episode picker and autoplay. */
    fun playerRequest(episode: Episode): PlayerNavigationRequest = PlayerNavigationRequest(
        streamUrl = episode.streamUrl,
        title = episode.title,
        contentId = episode.id,
        providerId = episode.providerId,
        contentType = ContentType.SERIES_EPISODE.name,
        posterUrl = episode.coverUrl ?: uiState.value.series?.posterUrl,
        seriesId = episode.seriesId,
        seasonNumber = episode.seasonNumber,
        episodeNumber = episode.episodeNumber
    )

    /** The started episode of [resume], when it is among the stored episodes. */
    fun resumeEpisode(): Episode? = uiState.value.resume?.let { resume ->
        uiState.value.seasons.flatMap { it.episodes }.firstOrNull { it.id == resume.contentId }
    }
}

/** Seasons in number order, each with its episodes in number order. */
internal fun seasonsOf(episodes: List<Episode>): List<Season> =
    episodes.groupBy { it.seasonNumber }.toSortedMap().map { (number, items) ->
        Season(seasonNumber = number, name = "", episodes = items.sortedBy { it.episodeNumber })
    }
