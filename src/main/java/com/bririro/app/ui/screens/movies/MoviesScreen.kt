/*
 * Renders the movie library from MoviesViewModel's single uiState. Every composable here reads
 * that state and reports choices back through view-model calls, many of them through adapter
 * objects remembered per view model. MoviesScreen owns the only local state the others share: the
 * movie held for reordering, and the pending PIN action with its error. A locked category or movie
 * never acts at once. Its click stores a closure in pinAction, the PIN dialog shows while one is
 * set, and a correct PIN clears it and runs the closure.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.SearchInput
import com.bririro.app.ui.components.SelectionChip
import com.bririro.app.ui.components.SelectionChipRow
import com.bririro.app.ui.components.dialogs.CategoryOptionsDialog
import com.bririro.app.ui.components.dialogs.PinDialog
import com.bririro.app.ui.components.dialogs.PremiumDialog
import com.bririro.app.ui.components.dialogs.PremiumDialogActionButton
import com.bririro.app.ui.components.shell.InfiniteScrollEffect
import com.bririro.app.ui.components.shell.reorderMoveKeyHandler
import com.bririro.app.ui.components.shell.VodCategoryItemContent
import com.bririro.app.ui.components.shell.VodCategoryItemContentType
import com.bririro.app.ui.components.shell.VodCategoryItemKey
import com.bririro.app.ui.components.shell.VodCategoryNoContentType
import com.bririro.app.ui.components.shell.VodClassicCategoryOption
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.Category
import com.bririro.domain.model.LibraryFilterType
import com.bririro.domain.model.LibrarySortBy
import com.bririro.domain.model.Movie

/**
 * The movie library: categories on the left; on the right search, filter type and sort, then
 * every category as a row, or the grid of the picked category (or of the search's matches).
 * Locked categories and their movies open after the PIN.
 */
@Composable
fun MoviesScreen(
    onMovieClick: (Movie) -> Unit,
    viewModel: MoviesViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Kept as a MutableState holder rather than a delegated var, so the category list and the grid
    // share one instance. The grid's key handlers and cards receive it, and picking a category
    // sets it back to null.
    val draggingMovie = remember { mutableStateOf<Movie?>(null) }
    // This is the step waiting for a correct PIN. While it is non-null the PinDialog below is
    // shown, and it runs only after verifyPin accepts the entry.
    var pinAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var pinError by remember { mutableStateOf<String?>(null) }
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable onConfirm callback.
    val incorrectPin = stringResource(R.string.home_incorrect_pin)
    val lockedIds = uiState.lockedCategoryIds
    val isCategoryLocked: (Category) -> Boolean = { it.id in lockedIds }
    // Locks are kept per category id. A movie whose categoryId is null is never in the set, so it
    // never asks for the PIN.
    val isMovieLocked: (Movie) -> Boolean = { it.categoryId in lockedIds }
    val onSelectCategory = remember(viewModel) { MoviesSelectCategory(viewModel) }
    // The step is stored, not run. unlockCategory adds the id to the session's unlocked set, so
    // after one correct PIN neither the category nor its movies ask again.
    val openProtectedCategory: (Category) -> Unit = { category ->
        pinAction = { viewModel.unlockCategory(category.id); onSelectCategory(category.name) }
    }
    // The null check skips the unlock for a movie with no category. Otherwise the whole category
    // is unlocked for the session, not only this movie.
    val onProtectedMovieClick: (Movie) -> Unit = { movie ->
        pinAction = { movie.categoryId?.let(viewModel::unlockCategory); onMovieClick(movie) }
    }
    // Only the long-press adapter is remembered. The other lambdas are rebuilt on each composition
    // and grouped so that rows and grid take a single argument.
    val actions = MovieActions(isMovieLocked, onProtectedMovieClick, onMovieClick, remember(viewModel) { MoviesOnShowDialog(viewModel) })

    Row(
        modifier = Modifier.fillMaxSize().background(AppColors.canvas).padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        MoviesCategoryList(uiState, isCategoryLocked, openProtectedCategory, onSelectCategory, viewModel, draggingMovie)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.nav_movies), style = MaterialTheme.typography.headlineMedium, color = AppColors.textPrimary)
            SearchInput(
                value = uiState.searchQuery,
                onValueChange = remember(viewModel) { MoviesSetSearchQuery(viewModel) },
                placeholder = stringResource(R.string.movies_search_placeholder)
            )
            LibraryChoices(uiState, viewModel)
            // Rows need no selected category, a blank search, and either loading or at least one
            // non-empty row; everything else goes to the grid. Example: typing a search with All
            // selected switches to the grid of matches. An empty library reaches the grid's empty
            // message rather than an empty row list.
            if (uiState.selectedCategory == null && uiState.searchQuery.isBlank() && (uiState.isLoading || uiState.moviesByCategory.isNotEmpty())) {
                MoviesRows(uiState, isCategoryLocked, openProtectedCategory, onSelectCategory, actions)
            } else {
                MoviesGrid(uiState, viewModel, draggingMovie, actions)
            }
        }
    }

    // The action is captured from pinAction here, so onConfirm can clear the state and still run
    // it.
    pinAction?.let { action ->
        PinDialog(
            onDismiss = { pinAction = null; pinError = null },
            onConfirm = { pin ->
                if (viewModel.verifyPin(pin)) {
                    // Both are cleared before the action runs, so the dialog closes and an old
                    // error does not reappear next time.
                    pinAction = null
                    pinError = null
                    action()
                } else {
                    // pinAction is kept, so the dialog stays open and the next entry retries the
                    // same action.
                    pinError = incorrectPin
                }
            },
            errorMessage = pinError
        )
    }
    // The add-or-remove label and toggleFavorite both use the movie as it was stored when the
    // dialog opened. The dialog is dismissed right after the toggle.
    uiState.dialogMovie?.let { movie ->
        PremiumDialog(title = movie.name, onDismissRequest = viewModel::dismissDialog, heightFraction = null, content = {
            PremiumDialogActionButton(
                label = stringResource(if (movie.isFavorite) R.string.favorites_remove else R.string.favorites_add),
                onClick = { viewModel.toggleFavorite(movie); viewModel.dismissDialog() }
            )
        })
    }
    // categoryForOptions is re-read from the library on every uiState emission, so its protection
    // flag here is current.
    uiState.categoryForOptions?.let { category ->
        val toggleLock = { viewModel.toggleCategoryLock(category); viewModel.dismissCategoryOptions() }
        // Without a PIN no category is ever locked, so no toggle is passed. Removing protection
        // from a locked category needs the PIN, while protecting an open one does not. Reorder
        // selects the category before calling startReorder, because selectCategory resets
        // isReorderMode to false.
        CategoryOptionsDialog(
            category = category,
            onDismissRequest = viewModel::dismissCategoryOptions,
            onToggleLock = if (uiState.pin.isEmpty()) null else {
                { if (isCategoryLocked(category)) pinAction = toggleLock else toggleLock() }
            },
            onReorder = if (!uiState.canReorder || isCategoryLocked(category)) null else {
                { onSelectCategory(category.name); viewModel.startReorder() }
            }
        )
    }
}

/** What a movie card does: open (through the PIN when locked) and long press. */
private class MovieActions(
    val isMovieLocked: (Movie) -> Boolean,
    val onProtectedMovieClick: (Movie) -> Unit,
    val onMovieClick: (Movie) -> Unit,
    val onShowDialog: (Movie) -> Unit
)

/**
 * Builds the All entry, then one entry per visible category. Counts come from the unfiltered
 * library, so they ignore the filter and the search, and the All total includes movies with no
 * category (bucketed under id 0). Example: counts {5 to 3, 0 to 2} show All as 5 and category 5 as
 * 3.
 */
@Composable
private fun MoviesCategoryList(
    uiState: MoviesUiState,
    isCategoryLocked: (Category) -> Boolean,
    openProtectedCategory: (Category) -> Unit,
    onSelectCategory: (String?) -> Unit,
    viewModel: MoviesViewModel,
    draggingMovie: MutableState<Movie?>
) {
    val showCategoryOptions = remember(viewModel) { MoviesShowCategoryOptions(viewModel) }
    val options = listOf(
        VodClassicCategoryOption(
            key = "",
            label = stringResource(R.string.movies_all_categories),
            count = uiState.categoryCounts.values.sum(),
            isSelected = uiState.selectedCategory == null,
            onClick = { onSelectCategory(null) }
        )
    ) + uiState.categories.map { category ->
        val locked = isCategoryLocked(category)
        // Selection compares names, and showCategoryOptions finds a category by name. So two
        // categories sharing a name are both highlighted, their movies merge into one grid, and a
        // long press on either opens the first.
        VodClassicCategoryOption(
            key = category.id.toString(),
            label = category.name,
            count = uiState.categoryCounts[category.id] ?: 0,
            isSelected = uiState.selectedCategory == category.name,
            onClick = { if (locked) openProtectedCategory(category) else onSelectCategory(category.name) },
            onLongClick = { showCategoryOptions(category.name) },
            isLocked = locked
        )
    }
    // Picking a category drops a movie held for reordering.
    val content = VodCategoryItemContent(options, onDismiss = { draggingMovie.value = null })
    LazyColumn(modifier = Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Key and content type are looked up by index in options, so the same list must back
        // count, key and content.
        items(
            count = options.size,
            key = VodCategoryItemKey({ it.key }, options),
            contentType = VodCategoryItemContentType(VodCategoryNoContentType, options)
        ) { index -> content(this, index) }
    }
}

/**
 * Chip keys are enum names and go back through valueOf, so each key must be a constant's name.
 * mapOf keeps insertion order, which sets the order of the chips.
 */
@Composable
private fun LibraryChoices(uiState: MoviesUiState, viewModel: MoviesViewModel) {
    val setFilterType = remember(viewModel) { MoviesSetSelectedLibraryFilterType(viewModel) }
    val setSortBy = remember(viewModel) { MoviesSetSelectedLibrarySortBy(viewModel) }
    val filterLabels = mapOf(
        LibraryFilterType.ALL to R.string.library_filter_all,
        LibraryFilterType.FAVORITES to R.string.library_filter_favorites,
        LibraryFilterType.IN_PROGRESS to R.string.library_filter_in_progress,
        LibraryFilterType.UNWATCHED to R.string.library_filter_unwatched
    )
    val sortLabels = mapOf(
        LibrarySortBy.DEFAULT to R.string.library_sort_default,
        LibrarySortBy.TITLE to R.string.library_sort_name,
        LibrarySortBy.RELEASE_DATE to R.string.library_sort_release_date,
        LibrarySortBy.RATING to R.string.library_sort_rating,
        LibrarySortBy.RECENTLY_WATCHED to R.string.library_sort_recently_watched
    )
    SelectionChipRow(
        title = stringResource(R.string.library_filter_heading),
        chips = filterLabels.map { (type, label) -> SelectionChip(type.name, stringResource(label)) },
        selectedKey = uiState.selectedLibraryFilterType.name,
        onChipSelected = { setFilterType(LibraryFilterType.valueOf(it)) },
        contentPadding = PaddingValues(0.dp)
    )
    SelectionChipRow(
        title = stringResource(R.string.library_sort_heading),
        chips = sortLabels.map { (sortBy, label) -> SelectionChip(sortBy.name, stringResource(label)) },
        selectedKey = uiState.selectedLibrarySortBy.name,
        onChipSelected = { setSortBy(LibrarySortBy.valueOf(it)) },
        contentPadding = PaddingValues(0.dp)
    )
}

/** Every category with movies as a row; a row's title opens its grid. */
@Composable
private fun MoviesRows(
    uiState: MoviesUiState,
    isCategoryLocked: (Category) -> Boolean,
    openProtectedCategory: (Category) -> Unit,
    onSelectCategory: (String?) -> Unit,
    actions: MovieActions
) {
    // Entries follow the category order from the view model, with empty categories already
    // dropped.
    val entries = uiState.moviesByCategory.entries.toList()
    val focusRequester = remember { FocusRequester() }
    // The row content is built once and called per index. The first movie of the first row is
    // passed as the initial id, together with the focus requester.
    val content = MoviesVodContentCategoryItem(
        entries, uiState.categories.associateBy { it.name }, isCategoryLocked, openProtectedCategory, onSelectCategory,
        actions.isMovieLocked, entries.firstOrNull()?.value?.firstOrNull()?.id, focusRequester,
        actions.onProtectedMovieClick, actions.onMovieClick, actions.onShowDialog
    )
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // isLoading is true only in the state before the view model's first emission, which has no
        // entries, so this placeholder shows alone.
        if (uiState.isLoading) item(content = ComposableSingletonsMoviesScreenKt.moviesLoadingRowLambda)
        items(
            count = entries.size,
            key = MoviesVodContentItemKey({ (it as Map.Entry<*, *>).key as String }, entries),
            contentType = MoviesVodContentItemContentType(MoviesVodContentDefaultContentType, entries)
        ) { index -> content(this, index) }
    }
}

/**
 * The grid, a page at a time. In reorder mode a clicked favourite is held, the D-pad moves it and
 * a second click drops it; Back leaves the mode.
 */
@Composable
private fun MoviesGrid(
    uiState: MoviesUiState,
    viewModel: MoviesViewModel,
    draggingMovie: MutableState<Movie?>,
    actions: MovieActions
) {
    // take clamps to the list size, so visibleCount may run past it. Example: with 150 movies and
    // visibleCount 60, 60 show and more can load. After two loadMore calls visibleCount is 180,
    // all 150 show, and canLoadMore is false.
    val visible = uiState.movies.take(uiState.visibleCount)
    val gridState = rememberLazyGridState()
    val showSearchBar = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val initialMovieId = visible.firstOrNull()?.id
    InfiniteScrollEffect(
        gridState = gridState,
        enabled = true,
        canLoadMore = uiState.movies.size > visible.size,
        isLoading = uiState.isLoading,
        onLoadMore = viewModel::loadMore
    )
    val moveHeld = reorderMoveKeyHandler(uiState.isReorderMode, draggingMovie, gridState, viewModel::moveMovie)
    // Preview handlers see each key in chain order, so the first handler can consume a key before
    // moveHeld gets it.
    LazyVerticalGrid(
        columns = if (uiState.isListView) GridCells.Fixed(1) else GridCells.Adaptive(150.dp),
        state = gridState,
        modifier = Modifier.fillMaxSize()
            .onPreviewKeyEvent(MoviesVodClassicKeyHandler(uiState, viewModel::dismissReorder, draggingMovie))
            .onPreviewKeyEvent(moveHeld),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        when {
            // Loading and an empty list each take one cell spanning every column instead of movie
            // cards.
            uiState.isLoading ->
                item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsMoviesScreenKt.moviesLoadingGridItemLambda)
            visible.isEmpty() ->
                item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsMoviesScreenKt.moviesEmptyCategoryLambda)
            // Search matches across all categories.
            uiState.selectedCategory == null -> items(
                count = visible.size,
                key = MoviesVodContentGridItemKey({ (it as Movie).id }, visible),
                contentType = MoviesVodContentGridItemContentType(MoviesVodContentGridDefaultContentType, visible)
            ) { index ->
                MoviesVodItemContent(
                    visible, index, actions.isMovieLocked, uiState, actions.onProtectedMovieClick, actions.onMovieClick,
                    actions.onShowDialog, draggingMovie, showSearchBar, initialMovieId, focusRequester
                )
            }
            else -> {
                val content = MoviesVodClassicGridItem(
                    visible, actions.isMovieLocked, uiState, initialMovieId, focusRequester, actions.onProtectedMovieClick,
                    actions.onMovieClick, actions.onShowDialog, draggingMovie, showSearchBar
                )
                items(
                    count = visible.size,
                    key = MoviesVodClassicGridKey({ (it as Movie).id }, visible),
                    contentType = MoviesVodClassicGridContentType(MoviesVodClassicGridDefaultContentType, visible)
                ) { index -> content(this, index) }
            }
        }
    }
}
