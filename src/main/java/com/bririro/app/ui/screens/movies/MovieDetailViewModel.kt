/*
 * Loads one movie for its detail screen. init reads the movie row and its provider once, and for
 * an Xtream source enriches the movie with the source's per-movie info. It then combines
 * favourites, playback history and the provider's movies, building a fresh MovieDetailUiState on
 * every change. The enriched movie stays fixed after that first load, while its favourite flag,
 * resume position and related list follow the store. toggleFavorite only writes, and the state's
 * flag changes when the favourites flow emits again.
 */
package com.bririro.app.ui.screens.movies

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.data.local.dao.MovieDao
import com.bririro.data.local.dao.PlaybackHistoryDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.remote.xtream.XtreamClient
import com.bririro.data.sync.SyncManager
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ExternalRatings
import com.bririro.domain.model.Movie
import com.bririro.domain.model.ProviderType
import com.bririro.domain.repository.FavoriteRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * A movie that cannot be found, or whose provider row is gone, ends as isLoading false with movie
 * null.
 */
data class MovieDetailUiState(
    val isLoading: Boolean = true,
    val movie: Movie? = null,
    val error: String? = null,
    val hasResume: Boolean = false,
    val resumePositionMs: Long = 0L,
    val externalRatings: ExternalRatings? = null,
    val isLoadingExternalRatings: Boolean = false,
    val relatedContent: List<Movie> = emptyList()
)

/**
 * One movie (the route's `id`), with what the source's `get_vod_info` adds to the list's data,
 * its favourite state, saved position and other movies of its category.
 */
class MovieDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val providerDao: ProviderDao,
    private val movieDao: MovieDao,
    private val playbackHistoryDao: PlaybackHistoryDao,
    private val favoriteRepository: FavoriteRepository,
    private val xtreamClient: XtreamClient,
    private val syncManager: SyncManager
) : ViewModel() {
    /**
     * A missing or non-numeric route id falls back to 0 and is looked up like any other id.
     */
    private val movieId = savedStateHandle.get<String>("id")?.toLongOrNull() ?: 0L
    private val _uiState = MutableStateFlow(MovieDetailUiState())
    val uiState: StateFlow<MovieDetailUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            val entity = movieDao.getById(movieId)
            val provider = entity?.let { providerDao.getById(it.providerId) }
            // Without the movie row or its provider there is nothing to show, so loading stops
            // with no movie and no flows are collected.
            if (entity == null || provider == null) {
                _uiState.value = MovieDetailUiState(isLoading = false)
                return@launch
            }
            // The source is asked once. The combine below copies only the favourite flag onto this
            // enriched movie, so later changes to the stored movie row do not reach it.
            val movie = withSourceDetails(entity.toDomain(), provider)
            combine(
                favoriteRepository.getFavorites(listOf(provider.id), ContentType.MOVIE),
                playbackHistoryDao.getByProvider(provider.id),
                movieDao.getByProvider(provider.id)
            ) { favorites, history, movies ->
                val resume = history.find { it.contentId == movie.id && it.contentType == ContentType.MOVIE.name }?.resumePositionMs ?: 0L
                // The resume position comes from this movie's movie-type history row (0 when there
                // is none), and hasResume is true only for a positive position. Related movies
                // share the category, leave this one out, keep the provider list's order and stop
                // at RELATED_LIMIT (12).
                MovieDetailUiState(
                    isLoading = false,
                    movie = movie.copy(isFavorite = favorites.any { it.contentId == movie.id }),
                    hasResume = resume > 0L,
                    resumePositionMs = resume,
                    relatedContent = movies.filter { it.categoryId == movie.categoryId && it.id != movie.id }.take(RELATED_LIMIT).map { it.toDomain() }
                )
            }.collect { _uiState.value = it }
        }
    }

    /** The list's movie with the plot, cast and the rest that an Xtream source gives per movie; unchanged when it cannot. */
    private suspend fun withSourceDetails(movie: Movie, provider: ProviderEntity): Movie {
        // Only Xtream Codes providers are asked for per-movie info; other sources keep the list's
        // data.
        if (provider.type != ProviderType.XTREAM_CODES) return movie
        // Cancellation is rethrown so the coroutine still stops when the screen goes away. Any
        // other exception, like a null reply, leaves the movie unchanged.
        val info = try {
            xtreamClient.getVodInfo(syncManager.xtreamCredentials(provider), movie.streamId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return movie
        // Where both have a value, the list's poster is kept while the source's rating, date,
        // genre and plot win. Backdrop (the first path, or null when there are none), duration,
        // director, cast, trailer and TMDB id come from the source alone.
        return movie.copy(
            posterUrl = movie.posterUrl ?: info.movieImage,
            backdropUrl = info.backdropPath.firstOrNull(),
            rating = info.rating ?: movie.rating,
            releaseDate = info.releaseDate ?: movie.releaseDate,
            duration = info.duration,
            genre = info.genre ?: movie.genre,
            director = info.director,
            cast = info.cast,
            plot = info.plot ?: movie.plot,
            youtubeTrailer = info.youtubeTrailer,
            tmdbId = info.tmdbId
        )
    }

    fun toggleFavorite() {
        // Does nothing before a movie is loaded. Whether to add or remove is decided by the flag
        // last published to the state.
        val movie = _uiState.value.movie ?: return
        viewModelScope.launch {
            if (movie.isFavorite) favoriteRepository.removeFavorite(movie.providerId, movie.id, ContentType.MOVIE)
            else favoriteRepository.addFavorite(movie.providerId, movie.id, ContentType.MOVIE)
        }
    }

    private companion object {
        const val RELATED_LIMIT = 12
    }
}
