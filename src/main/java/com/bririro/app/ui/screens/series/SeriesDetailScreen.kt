/*
 * Renders one series from SeriesDetailViewModel's state. Until a series is present and loading has
 * ended, it shows only a centred status line. After that it shows one LazyColumn with three parts:
 * a header (poster, metadata, resume and favourite buttons), a nested horizontal row of season
 * chips, and the selected season's episodes as items of the same column. A season choice goes to
 * selectSeason and comes back as a new selectedSeason. An episode click or the resume button
 * builds a request through playerRequest and hands it to onPlay. SeasonChip and EpisodeItem draw a
 * single chip and a single episode card.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.bririro.app.R
import com.bririro.app.navigation.PlayerNavigationRequest
import com.bririro.app.ui.components.CardSurface
import com.bririro.app.ui.components.rememberCrossfadeImageModel
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.design.FocusSpec
import com.bririro.domain.model.Episode
import com.bririro.domain.model.Season

/** A series' details, its season chips and the selected season's episodes; an episode click plays it. */
@Composable
fun SeriesDetailScreen(
    onPlay: (PlayerNavigationRequest) -> Unit,
    onBack: () -> Unit,
    viewModel: SeriesDetailViewModel = hiltViewModel()
) {
    // Collection stops when the lifecycle falls below STARTED; the view model keeps its upstream
    // alive for five seconds after that, so a short pause does not restart the database queries.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val series = uiState.series
    // The view model reports loading while no seasons are stored and the episode sync has not
    // returned. So a series whose row is cached but has no episodes yet still shows the loading
    // text. A missing row once the sync has finished gives isLoading false and a null series,
    // which is the not-found case.
    if (series == null || uiState.isLoading) {
        Box(modifier = Modifier.fillMaxSize().background(AppColors.canvas), contentAlignment = Alignment.Center) {
            // One flag picks both text and colour. Loading uses the secondary text colour;
            // not-found uses the live colour.
            Text(
                if (uiState.isLoading) stringResource(R.string.series_loading_details) else stringResource(R.string.series_not_found),
                color = if (uiState.isLoading) AppColors.textSecondary else AppColors.live
            )
        }
        // Returning here means nothing below is composed until a series exists, so the later code
        // can use series without null checks.
        return
    }
    val seasons = uiState.seasons
    // With no seasons the selected season is null, the list is empty, and the column gets no
    // episode items.
    val episodes = uiState.selectedSeason?.episodes.orEmpty()
    val seasonContent = SeasonItemContent(seasons, uiState.selectedSeason, viewModel::selectSeason)
    // Every episode click goes through playerRequest, which falls back to the series poster when
    // the episode has no cover.
    val episodeContent = EpisodeItemContent(episodes) { onPlay(viewModel.playerRequest(it)) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(AppColors.canvas),
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The fixed key keeps the header item, and the focus inside it, stable while the season
        // and episode items around it change.
        item(key = "header") {
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                // The poster is 200dp wide at a 2:3 ratio, so it is 300dp tall. The elevated
                // background fills that box while the image loads or when there is none.
                AsyncImage(
                    model = rememberCrossfadeImageModel(series.posterUrl),
                    contentDescription = series.name,
                    modifier = Modifier.width(200.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(16.dp)).background(AppColors.surfaceElevated),
                    contentScale = ContentScale.Crop
                )
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = onBack) { Text(stringResource(R.string.series_back)) }
                    Text(series.name, style = MaterialTheme.typography.displaySmall, color = AppColors.textPrimary)
                    // Null parts are dropped, and a rating counts only when it is above zero. For
                    // example, release "2019", no genre and rating 8.1 give "2019 · ★ 8.1"; if all
                    // three are missing the line is empty.
                    Text(
                        listOfNotNull(series.releaseDate, series.genre, series.rating?.takeIf { it > 0f }?.let { "★ $it" }).joinToString(" · "),
                        color = AppColors.textSecondary
                    )
                    // A null plot becomes an empty string, so the Text always takes its place in
                    // the column.
                    Text(series.plot.orEmpty(), style = MaterialTheme.typography.bodyMedium, color = AppColors.textPrimary)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The resume button appears only when resumeEpisode finds the last
                        // unfinished history entry among the stored episodes. Its label carries
                        // that episode's season and episode numbers.
                        viewModel.resumeEpisode()?.let { episode ->
                            Button(onClick = { onPlay(viewModel.playerRequest(episode)) }) {
                                Text(stringResource(R.string.series_resume, episode.seasonNumber, episode.episodeNumber))
                            }
                        }
                        // The label follows series.isFavorite. The view model flips whatever flag
                        // it currently holds, and the new value returns through the favourites
                        // flow.
                        Button(onClick = viewModel::toggleFavorite) {
                            Text(stringResource(if (series.isFavorite) R.string.favorites_remove else R.string.favorites_add))
                        }
                    }
                }
            }
        }
        // The sync's error message takes precedence over the generic no-episodes text. The seasons
        // item below is still emitted, with an empty row.
        if (seasons.isEmpty()) {
            item(key = "empty") { Text(uiState.error ?: stringResource(R.string.series_no_episodes), color = AppColors.textSecondary) }
        }
        // The season chips sit in a nested LazyRow inside a single column item, so they scroll
        // sideways while the episodes scroll with the page.
        item(key = "seasons") {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Chips are keyed by season number. seasonsOf builds exactly one Season per
                // number, so these keys are unique within the row, as lazy lists require.
                items(
                    count = seasons.size,
                    key = SeasonItemsKey({ (it as Season).seasonNumber }, seasons),
                    contentType = SeasonItemsContentType(SeasonItemsNullContentType, seasons)
                ) { index -> seasonContent(this, index) }
            }
        }
        // Episodes are items of the outer column itself, keyed by episode id, so the whole page
        // scrolls as one list.
        items(
            count = episodes.size,
            key = EpisodeItemsKey({ (it as Episode).id }, episodes),
            contentType = EpisodeItemsContentType(EpisodeItemsNullContentType, episodes)
        ) { index -> episodeContent(this, index) }
    }
}

/**
 * A selected chip uses the brand container with the canvas colour for text. Focus replaces both
 * with the emphasis colours, so a focused chip looks the same whether or not it is selected; the
 * focus border, FocusSpec.borderWidth wide, follows the chip's 20dp rounded shape.
 */
@Composable
internal fun SeasonChip(season: Season, isSelected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isSelected) AppColors.brand else AppColors.surfaceElevated,
            contentColor = if (isSelected) AppColors.canvas else AppColors.textPrimary,
            focusedContainerColor = AppColors.surfaceEmphasis,
            focusedContentColor = AppColors.textPrimary
        ),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(FocusSpec.borderWidth, AppColors.focus), shape))
    ) {
        Text(stringResource(R.string.series_season, season.seasonNumber), modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
    }
}

/**
 * The title line adds " · duration" only for a non-blank duration, for example " · 45m"; a blank
 * plot leaves out the second Text altogether.
 */
@Composable
internal fun EpisodeItem(episode: Episode, onClick: () -> Unit) {
    CardSurface(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                stringResource(R.string.series_episode_label, episode.episodeNumber, episode.title) +
                    episode.duration?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                style = MaterialTheme.typography.titleMedium
            )
            if (episode.plot.isNotBlank()) Text(episode.plot, style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
        }
    }
}
