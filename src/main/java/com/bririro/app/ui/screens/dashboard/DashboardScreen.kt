package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.navigation.PlayerNavigationRequest
import com.bririro.app.navigation.Routes
import com.bririro.app.navigation.toPlayerNavigationRequest
import com.bririro.app.ui.components.ChannelLogoBadge
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.design.FocusSpec
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series

/** The start screen once a source is saved: the active source's shortcuts, shelves and counts. */
@Composable
fun DashboardScreen(
    onNavigate: (String) -> Unit,
    onPlayChannel: (Channel, Long) -> Unit,
    onPlay: (PlayerNavigationRequest) -> Unit,
    onMovieClick: (Movie) -> Unit,
    onSeriesClick: (Series) -> Unit,
    viewModel: DashboardViewModel = hiltViewModel()
) {
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val recordingChannelIds = viewModel.recordingChannelIds.collectAsStateWithLifecycle()
    val scheduledChannelIds = viewModel.scheduledChannelIds.collectAsStateWithLifecycle()
    val state by uiState
    val sections = state.sections
    val content = DashboardHomeItemContent(
        items = sections,
        onNavigate = onNavigate,
        onFavoriteChannelClick = onPlayChannel,
        uiState = uiState,
        onPlaybackHistoryClick = { onPlay(it.history.toPlayerNavigationRequest()) },
        onRecentChannelClick = onPlayChannel,
        recordingChannelIds = recordingChannelIds,
        scheduledChannelIds = scheduledChannelIds,
        onMovieClick = onMovieClick,
        onSeriesClick = onSeriesClick
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(AppColors.canvas),
        contentPadding = PaddingValues(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item(key = "header") {
            Column(modifier = Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(state.providerName.orEmpty(), style = MaterialTheme.typography.headlineMedium, color = AppColors.textPrimary)
                state.updateNotice?.let { Text(it.message, style = MaterialTheme.typography.bodyMedium, color = AppColors.textSecondary) }
                MainScreenButtons(onNavigate)
            }
        }
        item(key = "stats") {
            DashboardStatRow(
                listOf(
                    stringResource(R.string.dashboard_stat_live, state.liveChannelCount),
                    stringResource(R.string.dashboard_stat_movies, state.movieCount),
                    stringResource(R.string.dashboard_stat_series, state.seriesCount)
                )
            )
        }
        items(
            count = sections.size,
            key = LazyItemKey({ it }, sections),
            contentType = LazyItemContentType(DefaultContentType, sections)
        ) { index -> content(this, index) }
    }
}

/** The row of buttons to the main screens; a screen not in the graph yet leaves its button inert. */
@Composable
private fun MainScreenButtons(onNavigate: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 8.dp)) {
        listOf(
            R.string.nav_live_tv to Routes.LIVE_TV,
            R.string.nav_guide to Routes.EPG,
            R.string.nav_movies to Routes.MOVIES,
            R.string.nav_series to Routes.SERIES,
            R.string.nav_search to Routes.SEARCH,
            R.string.nav_settings to Routes.SETTINGS
        ).forEach { (label, route) ->
            Button(onClick = { onNavigate(route) }) { Text(stringResource(label)) }
        }
    }
}

@Composable
fun DashboardStatRow(labels: List<String>) {
    LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(
            count = labels.size,
            key = DashboardStatItemKey({ it }, labels),
            contentType = DashboardStatRowContentType(DashboardStatDefaultContentType, labels)
        ) { index -> DashboardStatRowItem(labels)(this, index) }
    }
}

@Composable
fun DashboardShortcutRow(
    title: String,
    subtitle: String,
    shortcuts: List<DashboardLiveShortcut>,
    onShortcutClick: (DashboardLiveShortcut) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary, modifier = Modifier.padding(horizontal = 24.dp))
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary, modifier = Modifier.padding(horizontal = 24.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                count = shortcuts.size,
                key = DashboardShortcutItemKey({ (it as DashboardLiveShortcut).categoryId ?: ALL_CHANNELS_KEY }, shortcuts),
                contentType = DashboardShortcutItemContentType(DashboardShortcutDefaultContentType, shortcuts)
            ) { index -> DashboardShortcutItemContent(shortcuts, onShortcutClick)(this, index) }
        }
    }
}

@Composable
fun DashboardShortcutCard(shortcut: DashboardLiveShortcut, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Surface(
        onClick = onClick,
        modifier = Modifier.width(200.dp).height(72.dp),
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = AppColors.brandMuted,
            contentColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.brand,
            focusedContentColor = AppColors.canvas
        ),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(FocusSpec.borderWidth, AppColors.focus), shape))
    ) {
        Text(
            text = shortcut.title ?: stringResource(R.string.dashboard_all_channels),
            style = MaterialTheme.typography.titleMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(14.dp)
        )
    }
}

@Composable
fun FavoriteChannelsRow(
    title: String,
    channels: List<Channel>,
    onSeeAll: () -> Unit,
    onChannelClick: (Channel) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary, modifier = Modifier.padding(horizontal = 24.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                count = channels.size,
                key = FavoriteChannelsRowKey({ it.id }, channels),
                contentType = FavoriteChannelsRowContentType(FavoriteChannelsRowDefaultContentType, channels)
            ) { index -> FavoriteChannelsRowItem(channels, onChannelClick)(this, index) }
            item(key = "see_all") {
                Surface(
                    onClick = onSeeAll,
                    modifier = Modifier.size(96.dp),
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(48.dp)),
                    colors = ClickableSurfaceDefaults.colors(containerColor = AppColors.surfaceElevated, focusedContainerColor = AppColors.surfaceEmphasis)
                ) {
                    Text(stringResource(R.string.category_row_see_all), modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

@Composable
fun FavoriteChannelLogoCard(channel: Channel, onClick: () -> Unit) {
    val shape = RoundedCornerShape(48.dp)
    Surface(
        onClick = onClick,
        // The card shows only the logo, so it carries the channel's name for screen readers.
        modifier = Modifier.size(96.dp).semantics { contentDescription = channel.name },
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(containerColor = AppColors.surfaceElevated, focusedContainerColor = AppColors.surfaceEmphasis),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(FocusSpec.borderWidth, AppColors.focus), shape))
    ) {
        ChannelLogoBadge(name = channel.name, logoUrl = channel.logoUrl, modifier = Modifier.fillMaxSize(), shape = shape)
    }
}

private const val ALL_CHANNELS_KEY = "all_channels"
