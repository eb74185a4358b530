/*
 * Shows the series library in two modes. With no selected category it is a LazyColumn of
 * per-category rows; with one it is a LazyVerticalGrid of that category's series, with infinite
 * loading and key-driven reordering. Locked categories and series share one PIN dialog. A tap
 * records its target in pendingCategory, pendingSeries or pendingLockToggle and raises
 * showPinDialog; a correct PIN clears all pending state and then opens the target. The long-press
 * and category-options dialogs are shown while the view model's dialogSeries and optionsCategory
 * are set. The system back action returns from the grid to the rows.
 */
package com.bririro.app.ui.screens.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.SearchInput
import com.bririro.app.ui.components.SelectionChip
import com.bririro.app.ui.components.SelectionChipRow
import com.bririro.app.ui.components.dialogs.CategoryOptionsDialog
import com.bririro.app.ui.components.shell.InfiniteScrollEffect
import com.bririro.app.ui.components.shell.reorderMoveKeyHandler
import com.bririro.app.ui.components.dialogs.PinDialog
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.Category
import com.bririro.domain.model.LibraryFilterType
import com.bririro.domain.model.LibrarySortBy
import com.bririro.domain.model.Series
import kotlinx.coroutines.launch

/** The series library: category rows, a category's grid, and the PIN for locked categories. */
@Composable
fun SeriesScreen(
    onSeriesClick: (Long) -> Unit,
    viewModel: SeriesViewModel = hiltViewModel()
) {
    // Every branch below reads this one snapshot of the state; the view model's later states
    // arrive as recompositions.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The scope is tied to this composition. It runs the suspending PIN checks, and it is
    // cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    // What the PIN opens once it is right: a category's grid, or a series of a locked category.
    val pendingCategory = remember { mutableStateOf<Category?>(null) }
    val pendingSeries = remember { mutableStateOf<Series?>(null) }
    // This is the category whose lock is waiting on the PIN. When it is set, onConfirm toggles the
    // lock instead of unlocking anything.
    val pendingLockToggle = remember { mutableStateOf<Category?>(null) }
    // One flag serves all three PIN uses; the pending values decide what a correct PIN does.
    val showPinDialog = remember { mutableStateOf(false) }
    // This is the series being moved in reorder mode. The same state goes to the back-key handler,
    // the grid's move-key handler and the grid cells.
    val draggingSeries = remember { mutableStateOf<Series?>(null) }
    val showSearchBar = remember { mutableStateOf(false) }
    // One focus requester is handed to both the rows and the grid cells.
    val initialFocusRequester = remember { FocusRequester() }
    // This bound reference captures the uiState of this composition, so a lock check uses the
    // flags from that snapshot.
    val isSeriesLocked: (Series) -> Boolean = uiState::isSeriesLocked
    // The click can come from a grid cell or a row, so the lookup covers both lists. The PIN
    // dialog opens even if no series matches the id.
    val onProtectedSeriesClick: (Long) -> Unit = { id ->
        pendingSeries.value = (uiState.gridSeries + uiState.rows.flatMap { it.value }).firstOrNull { it.id == id }
        showPinDialog.value = true
    }
    // Keying remember on viewModel keeps the same callable across recompositions, which spares the
    // children a new lambda each time.
    val showDialog = remember(viewModel) { ShowDialogReference(viewModel) }
    val onShowDialog: (Series) -> Unit = { showDialog(it) }
    val selectCategory = remember(viewModel) { SelectCategoryReference(viewModel) }

    // Back leaves the grid only outside reorder mode; while reordering, back is handled by the
    // screen's key handler, which is given dismissReorder.
    BackHandler(enabled = uiState.selectedCategory != null && !uiState.isReorderMode) { viewModel.selectCategory(null) }

    // selected is the category name, which serves as the grid's title and as the options key.
    val selected = uiState.selectedCategory
    // This preview handler sits on both layouts, so it sees keys before any child does.
    val screen = Modifier.fillMaxSize().background(AppColors.canvas)
        .onPreviewKeyEvent(ReorderBackHandler(uiState, viewModel::dismissReorder, draggingSeries))
    // The controls scroll with the rows or the grid, so the cards keep the screen's height.
    if (selected == null) {
        // The rows of this composition: the list reads them when it lays out, maybe after a newer state.
        val rows = uiState.rows
        // The rows get no fallback series id. A locked category opens the PIN dialog with
        // pendingCategory set, and an unlocked one goes straight to selectCategory.
        val rowContent = CategoryRowItemContent(
            items = rows,
            categoryByName = uiState.categoryByName,
            isCategoryLocked = uiState::isCategoryLocked,
            openProtectedCategory = { pendingCategory.value = it; showPinDialog.value = true },
            onSelectCategory = { selectCategory(it) },
            isSeriesLocked = isSeriesLocked,
            fallbackSeriesId = null,
            initialFocusRequester = initialFocusRequester,
            onProtectedSeriesClick = onProtectedSeriesClick,
            onSeriesClick = onSeriesClick,
            onShowDialog = onShowDialog
        )
        // The controls are the first item of the column, so they scroll away with the rows.
        LazyColumn(modifier = screen, contentPadding = PaddingValues(vertical = 24.dp)) {
            item(key = "controls") { LibraryControls(uiState, viewModel) }
            // The empty message waits until loading has ended; otherwise it would flash before the
            // first rows arrive.
            if (!uiState.isLoading && rows.isEmpty()) {
                item(key = "empty") { Text(stringResource(R.string.series_empty), color = AppColors.textSecondary, modifier = Modifier.padding(24.dp)) }
            }
            // Each row is keyed by its entry's String key, so a row keeps its scroll position and
            // focus when rows above it change.
            items(
                count = rows.size,
                key = ListItemKeyLookup({ (it as Map.Entry<*, *>).key as String }, rows),
                contentType = ListItemContentTypeLookup(ListItemNullContentType(), rows)
            ) { index -> rowContent(this, index) }
        }
    } else {
        // The grid state is remembered only inside this branch. Going back to the rows drops it,
        // and the next category opens scrolled to the top.
        val gridState = rememberLazyGridState()
        val series = uiState.gridSeries
        val cell = SeriesVodGridItem(
            series, isSeriesLocked, uiState, null, initialFocusRequester,
            onProtectedSeriesClick, onSeriesClick, onShowDialog, draggingSeries, showSearchBar
        )
        // List view is a single column. Otherwise there are as many columns as fit with at least
        // 140dp each; for example, about 900dp of usable width gives 5 columns.
        LazyVerticalGrid(
            columns = if (uiState.isListView) GridCells.Fixed(1) else GridCells.Adaptive(140.dp),
            state = gridState,
            contentPadding = PaddingValues(24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = screen.onPreviewKeyEvent(reorderMoveKeyHandler(uiState.isReorderMode, draggingSeries, gridState, viewModel::moveSeries))
        ) {
            // maxLineSpan makes the controls take a whole line whatever the column count.
            item(key = "controls", span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LibraryControls(uiState, viewModel)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(selected, style = MaterialTheme.typography.titleLarge, color = AppColors.textPrimary)
                        Button(onClick = { viewModel.selectCategory(null) }) { Text(stringResource(R.string.series_all_categories)) }
                        // The options lock or unlock the category (which takes a PIN) and reorder the favourites.
                        val showOptions = remember(viewModel) { ShowCategoryOptionsReference(viewModel) }
                        // The options button appears only when it has something to offer: a PIN is
                        // set, so the lock can be toggled, or reordering is possible.
                        if (uiState.hasPin || uiState.canReorder) Button(onClick = { showOptions(selected) }) { Text(stringResource(R.string.series_category_options)) }
                    }
                }
            }
            // Cells are keyed by series id, so moving a series during reorder moves its cell
            // rather than recomposing the others.
            items(
                count = series.size,
                key = GridItemKeyLookup({ (it as Series).id }, series),
                contentType = GridItemContentTypeLookup(GridItemNullContentType(), series)
            ) { index -> cell(this, index) }
        }
        // The effect is given a fixed isLoading of false; only canLoadMore decides whether
        // reaching the end calls loadMore.
        InfiniteScrollEffect(gridState = gridState, enabled = true, canLoadMore = uiState.canLoadMore, isLoading = false, onLoadMore = viewModel::loadMore)
    }

    // Open dismisses the dialog first. A series in a locked category then goes through the PIN
    // path, and any other series opens directly.
    uiState.dialogSeries?.let { series ->
        SeriesActionsDialog(
            series = series,
            onOpen = { viewModel.dismissDialog(); if (isSeriesLocked(series)) onProtectedSeriesClick(series.id) else onSeriesClick(series.id) },
            onToggleFavorite = { viewModel.toggleFavorite(series); viewModel.dismissDialog() },
            onDismiss = viewModel::dismissDialog
        )
    }
    // Actions that do not apply are passed as null: no PIN means no lock toggle, and no reorder
    // means no reorder action, which also holds for a locked category.
    uiState.optionsCategory?.let { category ->
        CategoryOptionsDialog(
            category = category,
            onDismissRequest = viewModel::dismissCategoryOptions,
            onToggleLock = if (!uiState.hasPin) null else {
                { pendingLockToggle.value = category; showPinDialog.value = true }
            },
            onReorder = if (!uiState.canReorder || uiState.isCategoryLocked(category)) null else viewModel::startReorder
        )
    }
    // pinError is remembered inside this block, so it starts empty each time the dialog is shown
    // again.
    if (showPinDialog.value) {
        val pinError = remember { mutableStateOf<String?>(null) }
        // stringResource is composable, so the text is resolved here and not inside the coroutine.
        val incorrect = stringResource(R.string.home_incorrect_pin)
        PinDialog(
            errorMessage = pinError.value,
            onConfirm = { pin ->
                scope.launch {
                    // The pending targets are read when the PIN is confirmed, not when the dialog
                    // opened.
                    val toggle = pendingLockToggle.value
                    val series = pendingSeries.value
                    val category = pendingCategory.value
                    // A pending lock toggle wins. Otherwise the PIN unlocks the pending category,
                    // or else the category of the pending series.
                    val ok = when {
                        toggle != null -> viewModel.toggleCategoryLock(toggle, pin)
                        else -> viewModel.unlockCategory(category?.id ?: series?.categoryId, pin)
                    }
                    // On a wrong PIN the dialog and every pending target stay as they are, and
                    // only the error text changes.
                    if (!ok) {
                        pinError.value = incorrect
                        return@launch
                    }
                    // Pending state is cleared before navigating, so a later PIN dialog cannot
                    // replay this target.
                    showPinDialog.value = false
                    pendingLockToggle.value = null
                    pendingSeries.value = null
                    pendingCategory.value = null
                    // After an unlock, a pending category opens its grid by name and a pending
                    // series opens its detail screen; a pure lock toggle opens neither.
                    category?.let { viewModel.selectCategory(it.name) }
                    series?.let { onSeriesClick(it.id) }
                }
            },
            onDismiss = {
                showPinDialog.value = false
                pendingLockToggle.value = null
                pendingSeries.value = null
                pendingCategory.value = null
            }
        )
    }
}

/**
 * Draws the title and search field, then the filter and sort chip rows. Chip keys are enum names,
 * and valueOf turns a chosen key back into the enum.
 */
@Composable
private fun LibraryControls(uiState: SeriesUiState, viewModel: SeriesViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 24.dp)) {
            Text(stringResource(R.string.nav_series), style = MaterialTheme.typography.headlineMedium, color = AppColors.textPrimary)
            val setQuery = remember(viewModel) { SearchQueryReference(viewModel) }
            SearchInput(
                value = uiState.searchQuery,
                onValueChange = { setQuery(it) },
                placeholder = stringResource(R.string.series_search_placeholder),
                modifier = Modifier.width(360.dp)
            )
        }
        // Labels are indexed by ordinal, so this list must follow LibraryFilterType's entry order
        // and count. For example, the entry with ordinal 2 gets series_filter_in_progress, and an
        // extra entry would fail with an index out of range.
        val filterLabels = listOf(R.string.series_filter_all, R.string.series_filter_favorites, R.string.series_filter_in_progress, R.string.series_filter_unwatched)
        val setFilter = remember(viewModel) { LibraryFilterTypeReference(viewModel) }
        SelectionChipRow(
            title = stringResource(R.string.series_filter_title),
            chips = LibraryFilterType.entries.map { SelectionChip(it.name, stringResource(filterLabels[it.ordinal])) },
            selectedKey = uiState.filterType.name,
            onChipSelected = { setFilter(LibraryFilterType.valueOf(it)) }
        )
        // The same ordinal rule applies here: there are five labels for LibrarySortBy, in entry
        // order.
        val sortLabels = listOf(R.string.series_sort_default, R.string.series_sort_title, R.string.series_sort_release_date, R.string.series_sort_rating, R.string.series_sort_recently_watched)
        val setSort = remember(viewModel) { LibrarySortByReference(viewModel) }
        SelectionChipRow(
            title = stringResource(R.string.series_sort_title_label),
            chips = LibrarySortBy.entries.map { SelectionChip(it.name, stringResource(sortLabels[it.ordinal])) },
            selectedKey = uiState.sortBy.name,
            onChipSelected = { setSort(LibrarySortBy.valueOf(it)) }
        )
    }
}

/**
 * Provides the shared frame for this screen's dialogs: a titled column 360dp wide on the elevated
 * surface. Dismissing from outside calls onDismiss.
 */
@Composable
private fun SeriesDialogFrame(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            colors = SurfaceDefaults.colors(containerColor = AppColors.surfaceElevated, contentColor = AppColors.textPrimary)
        ) {
            Column(modifier = Modifier.padding(24.dp).width(360.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                content()
            }
        }
    }
}

/** The long-press options of a series: open it, add it to or remove it from the favourites. */
@Composable
private fun SeriesActionsDialog(series: Series, onOpen: () -> Unit, onToggleFavorite: () -> Unit, onDismiss: () -> Unit) {
    // Cancel uses the same onDismiss as dismissing from outside. The favourite label reflects
    // isFavorite as the series was when the dialog opened.
    SeriesDialogFrame(series.name, onDismiss) {
        Button(onClick = onOpen, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.series_open)) }
        Button(onClick = onToggleFavorite, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(if (series.isFavorite) R.string.favorites_remove else R.string.favorites_add))
        }
        Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.category_options_cancel)) }
    }
}
