/*
 * Lays out search as one lazy column: a header with the query field, tabs and recent queries,
 * followed by either a single message or the results cut into rows of cards. Dialog state lives
 * here as remembered MutableState objects that the row content classes and the dialogs write to. A
 * locked result is parked in a pending field before the PIN dialog opens, and a long press fills
 * the action fields before the actions dialog opens. Choosing a category lock closes the actions
 * dialog and routes through the same PIN dialog. That dialog's confirmation runs confirmPin in a
 * coroutine with all of these states.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.ChannelCard
import com.bririro.app.ui.components.MovieCard
import com.bririro.app.ui.components.SearchInput
import com.bririro.app.ui.components.SeriesCard
import com.bririro.app.ui.components.dialogs.PinDialog
import com.bririro.app.ui.components.dialogs.PremiumDialog
import com.bririro.app.ui.components.dialogs.PremiumDialogActionButton
import com.bririro.app.ui.components.shell.AppMessageState
import com.bririro.app.ui.components.shell.StatusPill
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvButton
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.app.ui.interaction.TvIconButton
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series
import kotlinx.coroutines.launch

/**
 * Results are cut into rows of this many cards: 14 channels give rows of 6, 6 and 2, and each row
 * is one lazy item.
 */
private const val CARDS_PER_ROW = 6

/**
 * Searches the active source. A channel plays, a movie or series opens its details; one in a
 * locked category asks for the PIN first. A long press offers the favourite and category lock.
 */
@Composable
fun SearchScreen(
    onChannelClick: (Channel) -> Unit,
    onMovieClick: (Movie) -> Unit,
    onSeriesClick: (Series) -> Unit,
    viewModel: SearchViewModel = hiltViewModel()
) {
    // The State object itself is handed to the row content, so lock checks read the newest state
    // when they run rather than a captured copy.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val recordingChannelIds = viewModel.recordingChannelIds.collectAsStateWithLifecycle()
    val scheduledChannelIds = viewModel.scheduledChannelIds.collectAsStateWithLifecycle()
    val state by uiState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // PIN flow: a locked click stores its item in one of the pending fields, while the lock action
    // fills the pendingProtection fields and sets pinIsForProtectionToggle; confirmPin receives
    // all of them.
    val showPinDialog = remember { mutableStateOf(false) }
    val pinError = remember { mutableStateOf<String?>(null) }
    val pendingChannel = remember { mutableStateOf<Channel?>(null) }
    val pendingMovie = remember { mutableStateOf<Movie?>(null) }
    val pendingSeries = remember { mutableStateOf<Series?>(null) }
    val pinIsForProtectionToggle = remember { mutableStateOf(false) }
    val pendingProtectionCategoryId = remember { mutableStateOf<Long?>(null) }
    val pendingProtectionContentType = remember { mutableStateOf<ContentType?>(null) }
    val pendingProtectionCurrentlyProtected = remember { mutableStateOf(false) }
    // Target of the actions dialog; showChannelActions and showSeriesActions clear the other two,
    // so at most one is set when the dialog opens.
    val actionsChannel = remember { mutableStateOf<Channel?>(null) }
    val actionsMovie = remember { mutableStateOf<Movie?>(null) }
    val actionsSeries = remember { mutableStateOf<Series?>(null) }
    val actionsIsFavorite = remember { mutableStateOf(false) }
    val showActionsDialog = remember { mutableStateOf(false) }

    // chunked never yields an empty row, so first() in the row keys below always finds an element.
    val channelRows = state.channels.chunked(CARDS_PER_ROW)
    val movieRows = state.movies.chunked(CARDS_PER_ROW)
    val seriesRows = state.series.chunked(CARDS_PER_ROW)
    val channelContent = SearchChannelItemContent(
        channelRows, uiState, onChannelClick, recordingChannelIds, scheduledChannelIds, pendingChannel, showPinDialog,
        actionsChannel, actionsMovie, actionsSeries, actionsIsFavorite, showActionsDialog
    )
    val movieContent = SearchMovieItemContent(
        movieRows, uiState, onMovieClick, pendingMovie, showPinDialog, actionsChannel, actionsMovie, actionsSeries, actionsIsFavorite, showActionsDialog
    )
    val seriesContent = SearchSeriesItemContent(
        seriesRows, uiState, onSeriesClick, pendingSeries, showPinDialog, actionsChannel, actionsMovie, actionsSeries, actionsIsFavorite, showActionsDialog
    )
    // Section titles appear only on the ALL tab, where several kinds are listed together.
    val titled = state.selectedTab == SearchTab.ALL

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(AppColors.canvas),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header comes first in every state, so the query field is always reachable.
        item(key = "hero") { SearchHero(state, viewModel) }
        when {
            // Cases are checked in order: a missing source beats everything, then a blank query,
            // then an error, then loading. A blank query therefore shows the ready message even if
            // the last search failed. All four share the key "message", which is possible because
            // only one of them is added.
            !state.hasProvider -> item(key = "message", content = ComposableSingletonsSearchScreenKt.noProviderMessageContent)
            state.query.isBlank() -> item(key = "message", content = ComposableSingletonsSearchScreenKt.readyMessageContent)
            state.hasError -> item(key = "message", content = ComposableSingletonsSearchScreenKt.errorMessageContent)
            state.isLoading -> item(key = "message", content = ComposableSingletonsSearchScreenKt.loadingMessageContent)
            else -> {
                // Titles are skipped for kinds with no rows, so an ALL search that finds only
                // movies shows just the movie title.
                if (titled && channelRows.isNotEmpty()) item(key = "live") { SectionTitle(SearchTab.LIVE) }
                // Each key joins a kind prefix with the id of the row's first item, so a channel
                // row and a movie row starting with the same id still differ, e.g. "live-42" and
                // "movie-42".
                items(
                    count = channelRows.size,
                    key = SearchChannelKeyLambda({ "live-" + ((it as List<*>).first() as Channel).id }, channelRows),
                    contentType = SearchChannelContentTypeLambda(SearchItemsNullType, channelRows)
                ) { index -> channelContent(this, index) }
                if (titled && movieRows.isNotEmpty()) item(key = "movies") { SectionTitle(SearchTab.MOVIES) }
                items(
                    count = movieRows.size,
                    key = SearchMovieKeyLambda({ "movie-" + it.first().id }, movieRows),
                    contentType = SearchMovieContentTypeLambda(SearchMovieNullContentType, movieRows)
                ) { index -> movieContent(this, index) }
                if (titled && seriesRows.isNotEmpty()) item(key = "series") { SectionTitle(SearchTab.SERIES) }
                items(
                    count = seriesRows.size,
                    key = SearchSeriesKeyLambda({ "series-" + ((it as List<*>).first() as Series).id }, seriesRows),
                    contentType = SearchSeriesContentTypeLambda(SearchItemsNullType, seriesRows)
                ) { index -> seriesContent(this, index) }
            }
        }
    }

    if (showActionsDialog.value) {
        // The dialog reads whichever action target is set. A lock choice stores the category, kind
        // and current flag and marks the PIN request as one for the lock. It then closes this
        // dialog and opens the PIN dialog.
        SearchActionsDialog(
            state, viewModel, actionsChannel.value, actionsMovie.value, actionsSeries.value, actionsIsFavorite.value,
            onDismiss = { showActionsDialog.value = false },
            onToggleLock = { categoryId, type, isProtected ->
                pinIsForProtectionToggle.value = true
                pendingProtectionCategoryId.value = categoryId
                pendingProtectionContentType.value = type
                pendingProtectionCurrentlyProtected.value = isProtected
                showActionsDialog.value = false
                showPinDialog.value = true
            }
        )
    }
    if (showPinDialog.value) {
        // Dismissing clears the error, the lock marker and every pending item, so a later PIN
        // entry starts with no item parked.
        PinDialog(
            onDismiss = {
                showPinDialog.value = false
                pinError.value = null
                pinIsForProtectionToggle.value = false
                pendingChannel.value = null
                pendingMovie.value = null
                pendingSeries.value = null
            },
            onConfirm = { pin ->
                scope.launch {
                    // confirmPin runs in this screen's coroutine scope and receives every
                    // PIN-related state plus the three navigation callbacks.
                    confirmPin(
                        viewModel, pin, context, pinIsForProtectionToggle, pendingProtectionCategoryId, pendingProtectionContentType,
                        pendingProtectionCurrentlyProtected, showPinDialog, pinError, pendingChannel, pendingMovie, pendingSeries,
                        onChannelClick, onMovieClick, onSeriesClick
                    )
                }
            },
            errorMessage = pinError.value
        )
    }
}

/** The query field, the tabs and the recent queries. */
@Composable
private fun SearchHero(state: SearchUiState, viewModel: SearchViewModel) {
    // The same label marks the selected entry for both tabs and recent queries.
    val selectedLabel = stringResource(R.string.search_selected)
    // remember(viewModel) reuses the same callback objects until the view model changes.
    val onQueryChange = remember(viewModel) { SearchQueryChangeFunction(viewModel) }
    val onTabSelected = remember(viewModel) { SearchTabSelectFunction(viewModel) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.nav_search), style = MaterialTheme.typography.headlineMedium, color = AppColors.textPrimary)
        SearchInput(
            value = state.query,
            onValueChange = onQueryChange,
            placeholder = stringResource(R.string.search_placeholder),
            modifier = Modifier.width(480.dp)
        )
        // One pill per SearchTab entry, keyed by the enum name.
        val tabs = SearchTab.entries
        val tabContent = SearchHeroTabItemsContent(tabs, state.selectedTab, onTabSelected, selectedLabel)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = tabs.size,
                key = SearchHeroTabItemsKey({ (it as SearchTab).name }, tabs),
                contentType = SearchHeroTabItemsContentType(SearchHeroTabItemsNoContentType, tabs)
            ) { index -> tabContent(this, index) }
        }
        // The recent row and its clear button are left out when there are no recent queries.
        val recent = state.recentQueries
        if (recent.isNotEmpty()) {
            val queryContent = SearchHeroQueryItemsContent(recent, state.query, onQueryChange, selectedLabel)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                LazyRow(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The query strings serve as keys; when a query is recorded, the view model
                    // drops every earlier entry the new query starts with, ignoring case, which
                    // includes an equal one.
                    items(
                        count = recent.size,
                        key = SearchHeroQueryItemsKey({ it }, recent),
                        contentType = SearchHeroQueryItemsContentType(SearchHeroQueryItemsNoContentType, recent)
                    ) { index -> queryContent(this, index) }
                }
                // Clearing stores an empty list through the view model.
                TvButton(onClick = remember(viewModel) { ClearRecentQueriesAction(viewModel) }) {
                    Text(stringResource(R.string.search_clear_recent))
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(tab: SearchTab) {
    Text(stringResource(tab.titleRes), style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary)
}

@Composable
internal fun SearchMessageState(title: String, subtitle: String) = AppMessageState(title = title, subtitle = subtitle)

/** A tab or recent query, filled while [selected]. */
@Composable
internal fun SearchPill(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // RoundedCornerShape(50) rounds each corner by 50 percent, which gives a pill shape.
    TvClickableSurface(onClick = onClick, modifier = modifier, shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50))) {
        StatusPill(text, if (selected) AppColors.brandStrong else AppColors.surfaceElevated)
    }
}

/** One row of channel results; [uiState] tells whether a channel is locked. */
@Composable
internal fun SearchChannelGridRow(
    channelRow: List<Channel>,
    recordingIds: Set<Long>,
    scheduledIds: Set<Long>,
    uiState: (Channel) -> Boolean,
    onChannelClick: (Channel, Boolean) -> Unit,
    onChannelLongPress: (Channel) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A channel's lock is checked when it is clicked, not when the row is drawn.
        channelRow.forEach { channel ->
            ChannelCard(
                channel = channel,
                onClick = { onChannelClick(channel, uiState(channel)) },
                isRecording = channel.id in recordingIds,
                isScheduled = channel.id in scheduledIds,
                onLongClick = { onChannelLongPress(channel) }
            )
        }
    }
}

/** One row of movie results; [uiState] tells whether a movie is locked. */
@Composable
internal fun SearchMovieGridRow(
    movieRow: List<Movie>,
    uiState: (Movie) -> Boolean,
    onMovieClick: (Movie, Boolean) -> Unit,
    onMovieLongPress: (Movie) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        movieRow.forEach { movie ->
            val locked = uiState(movie)
            MovieCard(movie = movie, onClick = { onMovieClick(movie, locked) }, onLongClick = { onMovieLongPress(movie) }, isLocked = locked)
        }
    }
}

/** One row of series results; [uiState] tells whether a series is locked. */
@Composable
internal fun SearchSeriesGridRow(row: List<Series>, uiState: (Series) -> Boolean, onClick: (Series, Boolean) -> Unit, onLongClick: (Series) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        row.forEach { series ->
            val locked = uiState(series)
            SeriesCard(series = series, onClick = { onClick(series, locked) }, onLongClick = { onLongClick(series) }, isLocked = locked)
        }
    }
}

/** Opens the actions for [channel] alone. */
internal fun showChannelActions(
    actionsChannel: MutableState<Channel?>,
    actionsMovie: MutableState<Movie?>,
    actionsSeries: MutableState<Series?>,
    actionsIsFavorite: MutableState<Boolean>,
    showActionsDialog: MutableState<Boolean>,
    channel: Channel
) {
    // All three targets are written because SearchActionsDialog checks channel before movie before
    // series; the favourite flag is copied from the item at this moment.
    actionsChannel.value = channel
    actionsMovie.value = null
    actionsSeries.value = null
    actionsIsFavorite.value = channel.isFavorite
    showActionsDialog.value = true
}

/** Opens the actions for [series] alone. */
internal fun showSeriesActions(
    actionsChannel: MutableState<Channel?>,
    actionsMovie: MutableState<Movie?>,
    actionsSeries: MutableState<Series?>,
    actionsIsFavorite: MutableState<Boolean>,
    showActionsDialog: MutableState<Boolean>,
    series: Series
) {
    // Channel and movie are cleared so the dialog's kind falls through to SERIES.
    actionsChannel.value = null
    actionsMovie.value = null
    actionsSeries.value = series
    actionsIsFavorite.value = series.isFavorite
    showActionsDialog.value = true
}

/** The long-press actions of one result: its favourite and, while a PIN is set, its category's lock. */
@Composable
private fun SearchActionsDialog(
    state: SearchUiState,
    viewModel: SearchViewModel,
    channel: Channel?,
    movie: Movie?,
    series: Series?,
    isFavorite: Boolean,
    onDismiss: () -> Unit,
    onToggleLock: (Long, ContentType, Boolean) -> Unit
) {
    // The kind follows the first non-null target; with channel and movie both null it is SERIES.
    val type = when {
        channel != null -> ContentType.LIVE
        movie != null -> ContentType.MOVIE
        else -> ContentType.SERIES
    }
    // With no target at all nothing is drawn; the provider and item ids are needed for the
    // favourite action.
    val providerId = channel?.providerId ?: movie?.providerId ?: series?.providerId ?: return
    val id = channel?.id ?: movie?.id ?: series?.id ?: return
    // The category may be null, and then no lock action is offered.
    val categoryId = channel?.categoryId ?: movie?.categoryId ?: series?.categoryId
    // The protected flag is read from the item, which the view model fills from its category; a
    // missing flag counts as unprotected.
    val isProtected = channel?.isUserProtected ?: movie?.isUserProtected ?: series?.isUserProtected ?: false
    PremiumDialog(title = channel?.name ?: movie?.name ?: series?.name.orEmpty(), onDismissRequest = onDismiss, heightFraction = null, content = {
        Box(modifier = Modifier.fillMaxWidth()) {
            TvIconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd), content = ComposableSingletonsSearchScreenKt.dismissIconContent)
        }
        PremiumDialogActionButton(
            label = stringResource(if (isFavorite) R.string.favorites_remove else R.string.favorites_add),
            onClick = { viewModel.toggleFavorite(providerId, id, type, isFavorite); onDismiss() }
        )
        if (state.hasPin && categoryId != null) {
            // The lock button needs both a PIN and a category; its click only hands the choice to
            // onToggleLock.
            PremiumDialogActionButton(
                label = stringResource(if (isProtected) R.string.category_options_unlock else R.string.category_options_lock),
                onClick = { onToggleLock(categoryId, type, isProtected) }
            )
        }
    })
}
