package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Series

/** The dashboard's sections, in the order they are shown. */
enum class DashboardHomeSection {
    LIVE_SHORTCUTS,
    FAVORITE_CHANNELS,
    RECENT_CHANNELS,
    CONTINUE_WATCHING,
    RECENT_MOVIES,
    RECENT_SERIES
}

/** A way into live TV: one category; all channels (HomeViewModel.ALL_ID) has a null [title]. */
data class DashboardLiveShortcut(val categoryId: Long?, val title: String?)

/** A started movie or episode; [progress] is the watched share, 0..1. */
data class PlaybackHistoryUi(val history: PlaybackHistory, val progress: Float, val subtitle: String?)

data class DashboardContentShelves(
    val favoriteChannels: List<Channel> = emptyList(),
    val recentChannels: List<Channel> = emptyList(),
    val continueWatching: List<PlaybackHistoryUi> = emptyList(),
    val recentMovies: List<Movie> = emptyList(),
    val recentSeries: List<Series> = emptyList()
)

/** Where live playback starts from: the shortcuts, and the combined M3U profile in use (-1 for none). */
data class DashboardLiveContext(
    val liveShortcuts: List<DashboardLiveShortcut> = emptyList(),
    val currentCombinedProfileId: Long = -1L
)

/** A line shown while the active source is being updated. */
data class DashboardUpdateNotice(val message: String)

data class DashboardUiState(
    val providerName: String? = null,
    val sections: List<DashboardHomeSection> = emptyList(),
    val liveShortcuts: List<DashboardLiveShortcut> = emptyList(),
    val favoriteChannels: List<Channel> = emptyList(),
    val recentChannels: List<Channel> = emptyList(),
    val continueWatching: List<PlaybackHistoryUi> = emptyList(),
    val recentMovies: List<Movie> = emptyList(),
    val recentSeries: List<Series> = emptyList(),
    val currentCombinedProfileId: Long = -1L,
    val liveChannelCount: Int = 0,
    val movieCount: Int = 0,
    val seriesCount: Int = 0,
    val updateNotice: DashboardUpdateNotice? = null
)
