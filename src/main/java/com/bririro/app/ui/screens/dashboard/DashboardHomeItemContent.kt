/*
 * Composes one dashboard home section for each lazy-list index: invoke looks up the section at
 * that index and builds the matching row from the current uiState value. Click handlers, see-all
 * actions and card content objects are wrapped in remember, keyed by the callbacks and states they
 * capture. They are rebuilt only when one of those inputs changes, so the rows get the same
 * instances across recompositions. Because uiState.value is read during composition, each row
 * recomposes when the dashboard state changes.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.bririro.app.R
import com.bririro.app.navigation.Routes
import com.bririro.app.ui.components.CategoryRow
import com.bririro.app.ui.components.ContinueWatchingRow
import com.bririro.app.ui.screens.home.HomeViewModel
import com.bririro.domain.model.Channel

/**
 * The section order comes from items. The State parameters are kept as holders rather than values,
 * so rows see later updates without this object being recreated.
 */
class DashboardHomeItemContent(private val items: List<DashboardHomeSection>, private val onNavigate: (String) -> Unit, private val onFavoriteChannelClick: (Channel, Long) -> Unit, private val uiState: State<DashboardUiState>, private val onPlaybackHistoryClick: (com.bririro.app.ui.screens.dashboard.PlaybackHistoryUi) -> Unit, private val onRecentChannelClick: (Channel, Long) -> Unit, private val recordingChannelIds: State<Set<Long>>, private val scheduledChannelIds: State<Set<Long>>, private val onMovieClick: (com.bririro.domain.model.Movie) -> Unit, private val onSeriesClick: (com.bririro.domain.model.Series) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // index must be within items, or the lookup throws IndexOutOfBoundsException.
            val section = items[index]
            // Each branch sits in its own group keyed by the section. If a different section type
            // appears at the same index, its content replaces the old content instead of reusing
            // it.
            key(section) {
            when (section) {
                DashboardHomeSection.LIVE_SHORTCUTS -> {
                    val title = stringResource(R.string.dashboard_live_shortcuts)
                    val subtitle = stringResource(R.string.dashboard_live_shortcuts_subtitle)
                    val shortcuts = uiState.value.liveShortcuts
                    // Keyed on onNavigate alone: a new navigate callback produces a new navigator,
                    // and otherwise the same instance is reused.
                    val shortcutClick = remember(onNavigate) { LiveShortcutNavigator(onNavigate) }
                    DashboardShortcutRow(title, subtitle, shortcuts, shortcutClick)
                }
                DashboardHomeSection.FAVORITE_CHANNELS -> {
                    val title = stringResource(R.string.dashboard_favorite_channels)
                    val channels = uiState.value.favoriteChannels
                    // The inner braces make a no-argument lambda that opens live TV at the
                    // favorites id. Remembering it gives the row the same instance on every
                    // recomposition.
                    val seeAll = remember(onNavigate) { { onNavigate(Routes.liveTv(HomeViewModel.FAVORITES_ID)) } }
                    // Keyed on the State holder, not its value, so favorite-list updates do not
                    // recreate the click handler.
                    val channelClick = remember(onFavoriteChannelClick, uiState) {
                        DashboardFavoriteChannelClick(onFavoriteChannelClick, uiState)
                    }
                    FavoriteChannelsRow(title, channels, seeAll, channelClick)
                }
                DashboardHomeSection.RECENT_CHANNELS -> {
                    val title = stringResource(R.string.dashboard_recent_channels)
                    val recentChannels = uiState.value.recentChannels
                    val seeAll = remember(onNavigate) { { onNavigate(Routes.liveTv(HomeViewModel.RECENT_ID)) } }
                    // Row items are composed through a remembered card content, which keeps
                    // the item content stable across recompositions of this section.
                    val channelCard = remember(onRecentChannelClick, uiState, recordingChannelIds, scheduledChannelIds) {
                        DashboardRecentChannelCardContent(onRecentChannelClick, uiState, recordingChannelIds, scheduledChannelIds)
                    }
                    // Cards are keyed by id, so each card keeps its identity when the
                    // recent-channel list reorders.
                    CategoryRow(title = title, items = recentChannels, onSeeAll = seeAll, key = { it.id }) { channelCard(it) }
                }
                DashboardHomeSection.CONTINUE_WATCHING -> {
                    // This row has no title or see-all action; the list and click callback pass
                    // straight through.
                    ContinueWatchingRow(uiState.value.continueWatching, onPlaybackHistoryClick)
                }
                DashboardHomeSection.RECENT_MOVIES -> {
                    val title = stringResource(R.string.dashboard_recent_movies)
                    val recentMovies = uiState.value.recentMovies
                    val seeAll = remember(onNavigate) { { onNavigate(Routes.MOVIES) } }
                    // Depends only on onMovieClick, so movie-list updates reuse the same card
                    // content.
                    val movieCard = remember(onMovieClick) { DashboardMovieCardContent(onMovieClick) }
                    CategoryRow(title = title, items = recentMovies, onSeeAll = seeAll, key = { it.id }) { movieCard(it) }
                }
                DashboardHomeSection.RECENT_SERIES -> {
                    val title = stringResource(R.string.dashboard_recent_series)
                    val recentSeries = uiState.value.recentSeries
                    val seeAll = remember(onNavigate) { { onNavigate(Routes.SERIES) } }
                    // Depends only on onSeriesClick, so series-list updates reuse the same card
                    // content.
                    val seriesCard = remember(onSeriesClick) { DashboardSeriesCardContent(onSeriesClick) }
                    CategoryRow(title = title, items = recentSeries, onSeeAll = seeAll, key = { it.id }) { seriesCard(it) }
                }
            }
            }
    }
}
