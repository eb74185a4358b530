/*
 * Composes the live TV screen: source chips, a filtered category sidebar, the selected category's
 * channel list and an optional preview, with all dialogs handed to HomeDialogsHost. The view model
 * owns the data. This composable owns only transient UI state: dialog flags, pending unlock
 * targets, drag state and focus bookkeeping, held in remembered states and in plain maps of focus
 * requesters keyed by id. Long-running effects get the state holder or getter lambdas so they read
 * current values. Focus restoration uses a pending target plus a nonce; bumping the nonce restarts
 * the restore effect.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.PlayerRenderView
import com.bririro.app.ui.components.SearchInput
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvButton
import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.app.ui.screens.multiview.MultiViewViewModel
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Provider
import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerSurfaceResizeMode
import kotlinx.coroutines.CoroutineScope

/** Live TV: the category sidebar and the selected category's channels, with their dialogs. */
@Composable
fun HomeScreen(
    onChannelClick: (Channel) -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: HomeViewModel = hiltViewModel(),
    multiViewViewModel: MultiViewViewModel = hiltViewModel()
) {
    // The holder is kept as well as its value: layout reads this composition's snapshot, while
    // effects and helpers take the holder to see later updates.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState = uiStateHolder.value
    val scope = rememberCoroutineScope()
    // These remembered states live only while the screen is composed; remember does not keep them
    // across configuration changes or after leaving the screen.
    val showPinDialog = remember { mutableStateOf(false) }
    val pinError = remember { mutableStateOf<String?>(null) }
    val pendingUnlockCategory = remember { mutableStateOf<Category?>(null) }
    val pendingUnlockChannel = remember { mutableStateOf<Channel?>(null) }
    val pendingLockToggleCategory = remember { mutableStateOf<Category?>(null) }
    val showAddQuickFilterDialog = remember { mutableStateOf(false) }
    val showSplitManagerDialog = remember { mutableStateOf(false) }
    val pendingSplitPlannerChannel = remember { mutableStateOf<Channel?>(null) }
    val draggingChannel = remember { mutableStateOf<Channel?>(null) }
    val ignoreNextClick = remember { mutableStateOf(false) }
    // Plain maps, not snapshot state, so adding or pruning requesters never triggers
    // recomposition; the row content receives these maps.
    val categoryFocusRequesters = remember { mutableMapOf<Long, FocusRequester>() }
    val channelFocusRequesters = remember { mutableMapOf<Long, FocusRequester>() }
    val categorySearchFocusRequester = remember { FocusRequester() }
    val lastFocusedCategoryId = remember { mutableStateOf<Long?>(null) }
    val lastFocusedChannelId = remember { mutableStateOf<Long?>(null) }
    // Holds a FocusRestoreTarget name as text, as requestChannelFocusFromCategory writes it, and
    // reads back as an empty string when null.
    val preferredRestoreTarget = remember { mutableStateOf<String?>(null) }
    val pendingRestoreTarget = remember { mutableStateOf<FocusRestoreTarget?>(null) }
    // Only its change matters: each increment restarts the restore effect, even when the pending
    // target is the same as before.
    val focusRestoreNonce = remember { mutableStateOf(0) }
    val pendingJumpCategoryId = remember { mutableStateOf<Long?>(null) }
    val channelListState = rememberLazyListState()
    val isReorderMode = uiState.isChannelReorderMode
    // Only the channel is forwarded; the category, provider and two id arguments are ignored.
    val openChannel: (Channel, Category?, Provider?, Long?, Long?) -> Unit = { channel, _, _, _, _ -> onChannelClick(channel) }
    // Falls back to the screen's current provider when the channel's providerId matches none of
    // the listed providers.
    val resolveProvider: (Channel) -> Provider? = { channel -> uiState.providers.firstOrNull { it.id == channel.providerId } ?: uiState.provider }
    // An active quick filter takes precedence over the typed search; filter "Sports" with query
    // "news" shows categories whose names contain "sports" in any case, and a blank filter keeps
    // every category.
    val filter = uiState.activeCategoryFilter ?: uiState.categorySearchQuery
    val visibleCategories = uiState.categories.filter { filter.isBlank() || it.name.contains(filter, ignoreCase = true) }
    // Locked categories are left out here; the restore effect receives this list alongside the
    // full visible one.
    val unlockedVisibleCategories = visibleCategories.filterNot(viewModel::isCategoryLocked)

    // Relaunches when the selected category, category list, parental level or reorder mode
    // changes; the getter lambda gives the callee the latest state, not this composition's
    // snapshot.
    LaunchedEffect(uiState.selectedCategory, uiState.categories, uiState.parentalControlLevel, isReorderMode) {
        selectFirstUnlockedCategory(isReorderMode, viewModel::isCategoryLocked, viewModel) { viewModel.uiState.value }
    }
    // Both collectors are keyed on the remembered list state, so each starts once when the screen
    // enters composition and is cancelled when it leaves.
    LaunchedEffect(channelListState) { loadMoreWhenNearEnd(channelListState, uiStateHolder, viewModel) }
    LaunchedEffect(channelListState) { observeVisibleChannelWindow(channelListState, uiStateHolder, lastFocusedChannelId, viewModel) }
    // A DisposableEffect block must return a DisposableEffectResult, so these objects' onDispose
    // work runs when the screen leaves composition or the view model instance changes.
    DisposableEffect(viewModel) { ClearVisibleChannelWindow(viewModel) }
    DisposableEffect(viewModel) { ClearPreviewOnDispose(viewModel) }
    ClearDraggingChannel(isReorderMode, draggingChannel)
    ResetIgnoreNextClick(ignoreNextClick)
    LaunchedEffect(isReorderMode, draggingChannel.value, uiState.filteredChannels) {
        reorderFocusFollow(isReorderMode, channelListState, draggingChannel, uiStateHolder, channelFocusRequesters)
    }
    // Pruning reruns whenever the lists change and reads the latest state through the getter.
    LaunchedEffect(uiState.categories) { pruneCategoryFocusRequesters(categoryFocusRequesters) { viewModel.uiState.value } }
    LaunchedEffect(uiState.filteredChannels) { pruneChannelFocusRequesters(channelFocusRequesters) { viewModel.uiState.value } }
    // Restarts when the pending jump id, the selected category or the loading flag changes; the
    // getters and setters are the same lambda set that requestChannelFocusFromCategory takes.
    LaunchedEffect(pendingJumpCategoryId.value, uiState.selectedCategory?.id, uiState.isLoading) {
        jumpToPendingCategoryContent(
            scope, { pendingJumpCategoryId.value }, { pendingJumpCategoryId.value = it }, { viewModel.uiState.value },
            { lastFocusedChannelId.value }, { lastFocusedChannelId.value = it }, { preferredRestoreTarget.value = it },
            { pendingRestoreTarget.value = it }, { focusRestoreNonce.value }, { focusRestoreNonce.value = it }, channelFocusRequesters
        )
    }
    // Keyed on every dialog flag, the options target and reorder mode, so a restore target is
    // worked out again each time a dialog opens or closes.
    LaunchedEffect(
        uiState.showDialog, showPinDialog.value, showAddQuickFilterDialog.value, uiState.showDeleteGroupDialog, uiState.showRenameGroupDialog,
        showSplitManagerDialog.value, pendingSplitPlannerChannel.value, uiState.selectedCategoryForOptions, isReorderMode
    ) {
        updateFocusRestoreTarget(
            isReorderMode = isReorderMode,
            visibleCategories = visibleCategories,
            uiState = { viewModel.uiState.value },
            showPinDialog = { showPinDialog.value },
            showAddQuickFilterDialog = { showAddQuickFilterDialog.value },
            showSplitManagerDialog = { showSplitManagerDialog.value },
            pendingSplitPlannerChannel = { pendingSplitPlannerChannel.value },
            lastFocusedChannelId = { lastFocusedChannelId.value },
            lastFocusedCategoryId = { lastFocusedCategoryId.value },
            preferredRestoreTarget = { readPreferredRestoreTarget(preferredRestoreTarget) },
            setPendingRestoreTarget = { pendingRestoreTarget.value = it },
            setFocusRestoreNonce = { focusRestoreNonce.value = it },
            focusRestoreNonce = { focusRestoreNonce.value }
        )
    }
    // Keyed only on the nonce; the lists and states it gets come from the composition in which the
    // nonce changed.
    LaunchedEffect(focusRestoreNonce.value) {
        restoreFocusEffect(
            unlockedVisibleCategories, visibleCategories, pendingRestoreTarget, lastFocusedChannelId, channelFocusRequesters,
            lastFocusedCategoryId, categoryFocusRequesters, uiStateHolder
        )
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // remember(viewModel) builds one callable per view model instance, and each source
            // chip invokes it with its option's source.
            val switchSource = remember(viewModel) { SwitchLiveSourceReference(viewModel) }
            uiState.liveSourceOptions.forEach { option -> ChipButton(option.label, option.source == uiState.activeLiveSource) { switchSource(option.source) } }
            ChipButton(stringResource(R.string.multiview_planner_title), false) { showSplitManagerDialog.value = true }
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Column(Modifier.width(280.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The same search requester is handed to the category rows below.
                SearchInput(
                    value = uiState.categorySearchQuery,
                    onValueChange = viewModel::setCategorySearchQuery,
                    placeholder = stringResource(R.string.parental_search),
                    requester = categorySearchFocusRequester
                )
                // The chip row appears only when quick filters are enabled and always ends with an
                // add chip.
                if (uiState.showQuickFilters) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(uiState.savedCategoryFilters) { name ->
                        val active = name == uiState.activeCategoryFilter
                        // Clicking the active chip clears the filter by passing null; any other
                        // chip makes its name the filter.
                        ChipButton(name, active) { viewModel.setCategoryFilter(if (active) null else name) }
                    }
                    item { ChipButton(stringResource(R.string.home_quick_filters_add_title), false) { showAddQuickFilterDialog.value = true } }
                }
                // Built on every composition with the shared states, then invoked per row with the
                // item scope and the row's index.
                val categoryContent = CategoryItemContent(
                    visibleCategories, viewModel, uiStateHolder, isReorderMode, scope, viewModel::isCategoryLocked, categoryFocusRequesters,
                    channelFocusRequesters, categorySearchFocusRequester, showPinDialog, pendingUnlockCategory, lastFocusedCategoryId,
                    lastFocusedChannelId, preferredRestoreTarget, pendingRestoreTarget, pendingJumpCategoryId, focusRestoreNonce
                )
                LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rows are keyed by category id, so focus and item state follow a category
                    // when the list is filtered or reordered; LazyColumn rejects duplicate keys,
                    // so ids must be unique.
                    items(visibleCategories.size, key = { visibleCategories[it].id }) { categoryContent.invoke(this, it) }
                }
            }
            // Installed with onPreviewKeyEvent on the channel list, the handler sees key events
            // before any channel row does.
            val backHandler = remember(viewModel, uiStateHolder) { ChannelReorderBackKeyHandler(viewModel, uiStateHolder, draggingChannel) }
            LazyColumn(
                Modifier.weight(1f).fillMaxHeight().onPreviewKeyEvent(backHandler),
                state = channelListState,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(uiState.filteredChannels, key = { it.id }) { channel ->
                    ChannelItemContent(
                        channel, viewModel::isChannelLocked, channelFocusRequesters, lastFocusedChannelId, uiStateHolder, viewModel, isReorderMode,
                        showPinDialog, uiState.liveTvChannelMode == LiveTvChannelMode.PRO, openChannel, resolveProvider, preferredRestoreTarget,
                        56.dp, draggingChannel, uiState.providers.associate { it.id to it.name }, ignoreNextClick, pendingUnlockChannel
                    )
                }
            }
            // The preview is composed only while previewChannelId names a channel in the current
            // list; once it stops matching, ChannelPreview leaves composition and its player is
            // released.
            uiState.filteredChannels.firstOrNull { it.id == uiState.previewChannelId }?.let { ChannelPreview(it) }
        }
    }
    // The host receives plain values and setter callbacks, so all dialog state stays in the
    // remembered states above.
    HomeDialogsHost(
        uiState = uiState,
        multiViewViewModel = multiViewViewModel,
        viewModel = viewModel,
        showPinDialog = showPinDialog.value,
        pinError = pinError.value,
        pendingUnlockCategory = pendingUnlockCategory.value,
        pendingUnlockChannel = pendingUnlockChannel.value,
        pendingLockToggleCategory = pendingLockToggleCategory.value,
        showAddQuickFilterDialog = showAddQuickFilterDialog.value,
        showSplitManagerDialog = showSplitManagerDialog.value,
        pendingSplitPlannerChannel = pendingSplitPlannerChannel.value,
        onShowPinDialogChange = { showPinDialog.value = it },
        onPinErrorChange = { pinError.value = it },
        onPendingUnlockCategoryChange = { pendingUnlockCategory.value = it },
        onPendingUnlockChannelChange = { pendingUnlockChannel.value = it },
        onPendingLockToggleCategoryChange = { pendingLockToggleCategory.value = it },
        onShowAddQuickFilterDialogChange = { showAddQuickFilterDialog.value = it },
        onShowSplitManagerDialogChange = { showSplitManagerDialog.value = it },
        onPendingSplitPlannerChannelChange = { pendingSplitPlannerChannel.value = it },
        onChannelClick = openChannel,
        resolveProviderForChannel = resolveProvider,
        onNavigate = onNavigate,
        scope = scope
    )
}

/** PRO mode's preview of [channel]: its own player, released when the preview clears or live TV closes. */
@Composable
private fun ChannelPreview(channel: Channel) {
    val context = LocalContext.current
    // remember has no key, so one engine serves the preview for its whole time in composition;
    // using the application context keeps the engine from holding the activity.
    val engine = remember { PlayerEngine(context.applicationContext) }
    DisposableEffect(engine) { onDispose { engine.release() } }
    // Keyed on the stream URL, so switching the previewed channel prepares the new stream on the
    // same engine.
    LaunchedEffect(channel.streamUrl) { engine.prepare(channel.streamUrl, live = true) }
    Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The surface fills the 360 dp width at a 16:9 ratio, and FIT keeps the whole picture
        // inside it.
        PlayerRenderView(engine, PlayerSurfaceResizeMode.FIT, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Text(channel.name, color = AppColors.textPrimary)
    }
}

@Composable
private fun ChipButton(label: String, selected: Boolean, onClick: () -> Unit) {
    TvButton(onClick = onClick, colors = ButtonDefaults.colors(containerColor = if (selected) AppColors.brandMuted else AppColors.surface)) {
        Text(label, color = AppColors.textPrimary)
    }
}

internal enum class FocusRestoreTarget { CHANNEL, CATEGORY }

/**
 * Thin accessors over the screen's remembered states; each reads or writes value with no checks.
 */
internal fun writePendingUnlockCategory(state: MutableState<Category?>, category: Category) {
    state.value = category
}

internal fun writeShowPinDialog(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}

internal fun writeLastFocusedCategoryId(state: MutableState<Long?>, id: Long) {
    state.value = id
}

internal fun writePendingCategoryContentJumpCategoryId(state: MutableState<Long?>, id: Long?) {
    state.value = id
}

internal fun readUiState(state: State<HomeUiState>): HomeUiState = state.value

internal fun writePreferredRestoreTarget(state: MutableState<String?>, target: String) {
    state.value = target
}

/**
 * A null target reads as an empty string.
 */
internal fun readPreferredRestoreTarget(state: MutableState<String?>): String = state.value ?: ""

internal fun readPendingRestoreTarget(state: MutableState<FocusRestoreTarget?>): FocusRestoreTarget? = state.value

internal fun writePendingRestoreTarget(state: MutableState<FocusRestoreTarget?>, target: FocusRestoreTarget?) {
    state.value = target
}

internal fun readLastFocusedChannelId(state: MutableState<Long?>): Long? = state.value

internal fun readLastFocusedCategoryId(state: MutableState<Long?>): Long? = state.value

internal fun readFocusRestoreNonce(state: MutableState<Int>): Int = state.value

internal fun writeFocusRestoreNonce(state: MutableState<Int>, nonce: Int) {
    state.value = nonce
}

/** False when [id] has no composed row to focus. */
internal fun requestChannelFocus(requesters: Map<Long, FocusRequester>, id: Long?): Boolean =
    id?.let(requesters::get)?.let { runCatching { it.requestFocus() }.isSuccess } ?: false

/**
 * Same lookup as for channels; only the map passed in decides which rows can be focused.
 */
internal fun requestCategoryFocus(requesters: Map<Long, FocusRequester>, id: Long?): Boolean = requestChannelFocus(requesters, id)

/**
 * Adapts the State holders into the getter and setter lambdas of the overload below and delegates
 * to it.
 */
internal fun requestChannelFocusFromCategory(
    scope: CoroutineScope,
    uiState: State<HomeUiState>,
    lastFocusedChannelId: MutableState<Long?>,
    preferredRestoreTarget: MutableState<String?>,
    pendingRestoreTarget: MutableState<FocusRestoreTarget?>,
    focusRestoreNonce: MutableState<Int>,
    channelFocusRequesters: Map<Long, FocusRequester>
): Boolean = requestChannelFocusFromCategory(
    scope, { uiState.value }, { lastFocusedChannelId.value }, { lastFocusedChannelId.value = it }, { preferredRestoreTarget.value = it },
    { pendingRestoreTarget.value = it }, { focusRestoreNonce.value }, { focusRestoreNonce.value = it }, channelFocusRequesters
)

/** Focuses the last focused channel still listed, else the first; a row not yet composed is focused by the restore effect. */
internal fun requestChannelFocusFromCategory(
    scope: CoroutineScope,
    uiState: () -> HomeUiState,
    lastFocusedChannelId: () -> Long?,
    setLastFocusedChannelId: (Long?) -> Unit,
    setPreferredRestoreTarget: (String) -> Unit,
    setPendingRestoreTarget: (FocusRestoreTarget?) -> Unit,
    focusRestoreNonce: () -> Int,
    setFocusRestoreNonce: (Int) -> Unit,
    channelFocusRequesters: Map<Long, FocusRequester>
): Boolean {
    val channels = uiState().filteredChannels
    // With ids [5, 7, 9], a last focused 7 gives 7 and a last focused 3 gives 5; an empty list
    // returns false before any state is written.
    val targetId = lastFocusedChannelId()?.takeIf { id -> channels.any { it.id == id } } ?: channels.firstOrNull()?.id ?: return false
    setLastFocusedChannelId(targetId)
    // Recorded as the enum name, matching how preferredRestoreTarget is stored as text.
    setPreferredRestoreTarget(FocusRestoreTarget.CHANNEL.name)
    // requestChannelFocus also fails when requestFocus throws; then the target stays pending and
    // the nonce bump restarts the restore effect.
    if (!requestChannelFocus(channelFocusRequesters, targetId)) {
        setPendingRestoreTarget(FocusRestoreTarget.CHANNEL)
        setFocusRestoreNonce(focusRestoreNonce() + 1)
    }
    // True even when focus was left to the restore effect.
    return true
}
