/*
 * Renders the TV guide from `EpgViewModel.uiState`: a title, category and view chip rows, a
 * program search field, and then either a message state or `EpgGrid`. Category selection, channel
 * playback, opening a program and catch-up playback all pass through one gate, `run`. The gate
 * asks `viewModel.isLocked` first. If the category is locked, it parks the action in
 * `pendingLockedAction` and opens the PIN dialog; otherwise `executeLockedGuideAction` carries it
 * out. The program, EPG override, recording conflict and message dialogs are drawn after the main
 * column, and each is driven by its own piece of state. `archiveUrl` rewrites a live stream URL
 * into its timeshift form for catch-up playback.
 */
package com.bririro.app.ui.screens.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.navigation.PlayerNavigationRequest
import com.bririro.app.ui.components.SearchInput
import com.bririro.app.ui.components.SelectionChip
import com.bririro.app.ui.components.SelectionChipRow
import com.bririro.app.ui.components.dialogs.PinDialog
import com.bririro.app.ui.components.dialogs.PremiumDialog
import com.bririro.app.ui.components.dialogs.PremiumDialogActionButton
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.screens.home.HomeViewModel
import com.bririro.app.ui.time.LocalAppTimeFormat
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingRecurrence
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A guide action that waits for the PIN because its category is locked. */
sealed interface LockedGuideAction {
    data class SelectCategory(val category: Category) : LockedGuideAction
    data class PlayChannel(val channel: Channel) : LockedGuideAction
    /**
     * Opening a program only shows its dialog; playback from there is a separate `PlayChannel` or
     * `PlayArchive` action that passes through the gate again.
     */
    data class OpenProgram(val channel: Channel, val program: Program) : LockedGuideAction
    data class PlayArchive(val channel: Channel, val program: Program) : LockedGuideAction
}

/**
 * Chip labels for each density; `getValue` in the view chip row throws if a `GuideDensity` entry
 * is added without a label here.
 */
private val densityLabels = mapOf(
    GuideDensity.COMPACT to R.string.epg_density_compact, GuideDensity.COMFORTABLE to R.string.epg_density_comfortable,
    GuideDensity.CINEMATIC to R.string.epg_density_cinematic
)

/** The wall clock, ticking every 30 seconds. */
@Composable
fun currentGuideNow(): Long {
    // Kept in a `remember`ed long state so the value survives recomposition, and so readers
    // recompose when it changes.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on `Unit`, so the effect starts once when the call enters composition and is cancelled
    // when it leaves, which ends the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            // The returned time can lag real time by up to 30 seconds. A program starting at 20:00
            // only counts as started at the first tick after 20:00.
            delay(30_000L)
            now = System.currentTimeMillis()
        }
    }
    return now
}

/** The TV guide: categories, program search and the grid, with the program dialog and the PIN gate. */
@Composable
fun EpgScreen(onPlay: (PlayerNavigationRequest) -> Unit, viewModel: EpgViewModel = hiltViewModel()) {
    // The `State` object is kept, not just its value, because `executeLockedGuideAction` reads
    // `uiState.value` when it runs, which may be after a PIN entry.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val state = uiState.value
    val context = LocalContext.current
    val favoritesLabel = stringResource(R.string.library_filter_favorites)
    val scope = rememberCoroutineScope()
    // A non-null pair shows `ProgramDialog` for that channel and program; setting it back to null
    // closes the dialog.
    val selectedProgram = remember { mutableStateOf<Pair<Channel, Program>?>(null) }
    // Holds the action blocked by a locked category until the PIN is confirmed or the dialog is
    // dismissed.
    val pendingLockedAction = remember { mutableStateOf<LockedGuideAction?>(null) }
    val pinError = remember { mutableStateOf<String?>(null) }
    val showPinDialog = remember { mutableStateOf(false) }
    // Only the channel is used. The category, virtual flag, provider id and origin arguments are
    // ignored, and the request is always tagged "LIVE".
    val onPlayChannel: (Channel, Long, Boolean, Long, String) -> Unit = { channel, _, _, _, _ ->
        onPlay(PlayerNavigationRequest(channel.streamUrl, channel.name, channel.id, channel.providerId, "LIVE"))
    }
    // Plays the catch-up URL built by `archiveUrl`, under the program's title; the trailing
    // arguments are ignored as in `onPlayChannel`.
    val onPlayArchive: (Channel, Program, Long, Boolean, Long, String) -> Unit = { channel, program, _, _, _, _ ->
        onPlay(PlayerNavigationRequest(archiveUrl(channel, program), program.title, channel.id, channel.providerId, "LIVE"))
    }
    // The lock gate that every guide action passes through. `categoryId` is the category whose
    // lock state decides it; null or an unknown id counts as unlocked.
    val run: (LockedGuideAction, Long?) -> Unit = { action, categoryId ->
        if (viewModel.isLocked(categoryId)) {
            pendingLockedAction.value = action
            showPinDialog.value = true
        } else {
            // A null category is passed on as 0.
            executeLockedGuideAction(action, viewModel, onPlayChannel, categoryId ?: 0L, false, onPlayArchive, selectedProgram, uiState)
        }
    }

    // Provides the state's time format to every time label drawn inside the guide.
    CompositionLocalProvider(LocalAppTimeFormat provides state.timeFormat) {
        Column(
            modifier = Modifier.fillMaxSize().background(AppColors.canvas).padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Shows the provider's name in the title when one is known, and the plain guide title
            // otherwise.
            Text(
                state.currentProviderName?.let { stringResource(R.string.epg_title_provider, it) } ?: stringResource(R.string.nav_guide),
                style = MaterialTheme.typography.headlineMedium, color = AppColors.textPrimary, modifier = Modifier.padding(horizontal = 24.dp)
            )
            // Chip keys are category ids as strings. A tap looks the category up by that key and
            // routes it through `run`, so a locked category asks for the PIN before it is
            // selected.
            SelectionChipRow(
                title = stringResource(R.string.epg_categories),
                chips = state.categories.map { SelectionChip(it.id.toString(), if (it.id == HomeViewModel.FAVORITES_ID) favoritesLabel else it.name) },
                selectedKey = state.selectedCategoryId?.toString(),
                onChipSelected = { key -> state.categories.firstOrNull { it.id.toString() == key }?.let { run(LockedGuideAction.SelectCategory(it), it.id) } }
            )
            // One row mixes the two mode chips with one chip per density, keyed by the enum name.
            // `selectedKey` is only ever "scheduled" or "all", so only a mode chip can show as
            // selected.
            SelectionChipRow(
                title = stringResource(R.string.epg_view),
                chips = listOf(SelectionChip("all", stringResource(R.string.epg_all_channels)), SelectionChip("scheduled", stringResource(R.string.epg_scheduled_only))) +
                    GuideDensity.entries.map { SelectionChip(it.name, stringResource(densityLabels.getValue(it))) },
                selectedKey = if (state.scheduledOnly) "scheduled" else "all",
                onChipSelected = { key -> GuideDensity.entries.firstOrNull { it.name == key }?.let(viewModel::setDensity) ?: viewModel.setScheduledOnly(key == "scheduled") }
            )
            SearchInput(
                value = state.searchQuery,
                onValueChange = viewModel::setSearchQuery,
                placeholder = stringResource(R.string.epg_search_placeholder),
                modifier = Modifier.padding(horizontal = 24.dp)
            )
            // Branch order matters. A missing provider wins over everything. An empty list shows a
            // message only once loading has finished, so the grid is shown while `isLoading` is
            // still true.
            when {
                state.error == "NO_ACTIVE_PROVIDER" -> GuideMessageState(
                    title = stringResource(R.string.epg_no_provider), message = null, actionLabel = null, onAction = null
                )
                // With a search query, the empty state offers to clear the search; without one, it
                // offers a refresh, or a retry when an error is present.
                state.channels.isEmpty() && !state.isLoading -> if (state.searchQuery.isNotBlank()) GuideMessageState(
                    title = stringResource(R.string.epg_no_matches), message = state.searchQuery,
                    actionLabel = stringResource(R.string.epg_clear_search), onAction = remember(viewModel) { ClearProgramSearchAction(viewModel) }
                ) else GuideMessageState(
                    title = stringResource(R.string.epg_empty), message = state.error,
                    actionLabel = stringResource(if (state.error == null) R.string.epg_refresh else R.string.epg_retry),
                    onAction = remember(viewModel, state.error) { if (state.error == null) RefreshEpgAction(viewModel) else RetryRefreshEpgAction(viewModel) }
                )
                else -> EpgGrid(
                    channels = state.channels,
                    favoriteChannelIds = state.favoriteChannelIds,
                    programsByChannel = state.programsByChannel,
                    windowStartMs = state.guideWindowStart,
                    windowEndMs = state.guideWindowEnd,
                    density = state.guideDensity,
                    onChannelClick = { run(LockedGuideAction.PlayChannel(it), it.categoryId) },
                    onProgramClick = { channel, program -> run(LockedGuideAction.OpenProgram(channel, program), channel.categoryId) },
                    onChannelFocused = { _, _, _ -> },
                    onProgramFocused = { _, _, _ -> },
                    onRequestMoreChannels = remember(viewModel) { RequestMoreChannelsAction(viewModel) }
                )
            }
        }
    }

    // The effect is keyed on the program, so opening another program reloads whether a reminder is
    // scheduled for it.
    selectedProgram.value?.let { (channel, program) ->
        LaunchedEffect(program) { loadProgramReminderState(viewModel, channel, program) }
        ProgramDialog(channel, program, state.isReminderScheduled, viewModel, onDismiss = { selectedProgram.value = null }) {
            // The program dialog is closed before the action runs. A locked action therefore
            // leaves only the PIN dialog open, and `OpenProgram` sets the selection anew.
            selectedProgram.value = null
            run(it, channel.categoryId)
        }
    }
    // The EPG override dialog has its own state flow and is shown while a channel is set in it.
    val override by viewModel.overrideUiState.collectAsStateWithLifecycle()
    override.channel?.let { channel ->
        PremiumDialog(
            title = stringResource(R.string.epg_override_title, channel.name),
            subtitle = override.currentMapping?.epgChannelId, onDismissRequest = viewModel::dismissEpgOverride, heightFraction = null,
            content = {
                SearchInput(value = override.searchQuery, onValueChange = viewModel::searchEpgOverride, placeholder = stringResource(R.string.epg_override_search))
                override.candidates.forEach { candidate ->
                    PremiumDialogActionButton("${candidate.displayName} · ${candidate.epgSourceName}", onClick = { viewModel.saveEpgOverride(candidate) })
                }
            }
        )
    }
    // Shown while a schedule overlaps existing recordings. "Keep" passes false, "replace" passes
    // true, and cancel or dismiss passes null, which drops the request.
    state.pendingRecordingConflict?.let { conflict ->
        PremiumDialog(
            title = stringResource(R.string.epg_conflict_title),
            subtitle = conflict.conflictingRecordings.joinToString { it.programTitle ?: it.contentName },
            onDismissRequest = { viewModel.resolveRecordingConflict(null) }, heightFraction = null,
            content = {
                PremiumDialogActionButton(stringResource(R.string.epg_conflict_keep), onClick = { viewModel.resolveRecordingConflict(false) })
                PremiumDialogActionButton(stringResource(R.string.epg_conflict_replace), onClick = { viewModel.resolveRecordingConflict(true) })
                PremiumDialogActionButton(stringResource(R.string.settings_cancel), onClick = { viewModel.resolveRecordingConflict(null) })
            }
        )
    }
    // A one-button notice; both the button and dismissal clear the message.
    state.message?.let { message ->
        PremiumDialog(title = message, onDismissRequest = viewModel::dismissMessage, heightFraction = null, content = {
            PremiumDialogActionButton(stringResource(R.string.epg_ok), onClick = viewModel::dismissMessage)
        })
    }
    if (showPinDialog.value) {
        PinDialog(
            onDismiss = { showPinDialog.value = false; pendingLockedAction.value = null; pinError.value = null },
            onConfirm = { pin ->
                scope.launch {
                    verifyPinAndRunLockedAction(
                        pin, viewModel, context, pendingLockedAction, pinError, showPinDialog, onPlayChannel, 0L, false,
                        onPlayArchive, selectedProgram, uiState
                    )
                }
            },
            errorMessage = pinError.value
        )
    }
}

/**
 * Lists a program's actions, using `now` to decide which apply. For a program running from 20:00
 * to 21:00 at 20:30: play, catch-up (if the channel supports it), override, and the three record
 * buttons, but no reminder.
 */
@Composable
private fun ProgramDialog(
    channel: Channel,
    program: Program,
    isReminderScheduled: Boolean,
    viewModel: EpgViewModel,
    onDismiss: () -> Unit,
    onLockedAction: (LockedGuideAction) -> Unit
) {
    // Uses the ticking clock, so the buttons change as the program starts or ends while the dialog
    // is open.
    val now = currentGuideNow()
    PremiumDialog(title = program.title, subtitle = "${channel.name} · ${program.description}", onDismissRequest = onDismiss, heightFraction = null, content = {
        PremiumDialogActionButton(stringResource(R.string.epg_play), onClick = { onLockedAction(LockedGuideAction.PlayChannel(channel)) }, isBrand = true)
        if (channel.catchUpSupported && program.startTime < now) {
            PremiumDialogActionButton(stringResource(R.string.epg_catch_up), onClick = { onLockedAction(LockedGuideAction.PlayArchive(channel, program)) })
        }
        PremiumDialogActionButton(stringResource(R.string.epg_override), onClick = { onDismiss(); viewModel.openEpgOverride(channel) })
        if (program.startTime > now) {
            PremiumDialogActionButton(
                stringResource(if (isReminderScheduled) R.string.epg_reminder_cancel else R.string.epg_reminder_set),
                onClick = { viewModel.toggleReminder(channel, program) }
            )
        }
        if (program.endTime > now) {
            listOf(
                RecordingRecurrence.NONE to R.string.epg_record_once, RecordingRecurrence.DAILY to R.string.epg_record_daily,
                RecordingRecurrence.WEEKLY to R.string.epg_record_weekly
            ).forEach { (recurrence, label) ->
                PremiumDialogActionButton(stringResource(label), onClick = { onDismiss(); viewModel.recordProgram(channel, program, recurrence) })
            }
        }
    })
}

/** Runs [action] once its category is open: plays, opens the program dialog or selects the category. */
internal fun executeLockedGuideAction(
    action: LockedGuideAction,
    viewModel: EpgViewModel,
    onPlayChannel: (Channel, Long, Boolean, Long, String) -> Unit,
    playerCategoryId: Long,
    playerIsVirtualCategory: Boolean,
    onPlayArchive: (Channel, Program, Long, Boolean, Long, String) -> Unit,
    selectedProgram: MutableState<Pair<Channel, Program>?>,
    uiState: State<EpgUiState>
) {
    // The provider id is read when the action runs, not when it was queued; with no provider it is
    // 0.
    val providerId = uiState.value.currentProviderId ?: 0L
    // The `when` covers every subtype of the sealed interface, so adding an action type makes this
    // fail to compile until it is handled here.
    when (action) {
        is LockedGuideAction.SelectCategory -> viewModel.selectCategory(action.category.id)
        is LockedGuideAction.PlayChannel -> onPlayChannel(action.channel, playerCategoryId, playerIsVirtualCategory, providerId, "guide")
        is LockedGuideAction.OpenProgram -> selectedProgram.value = action.channel to action.program
        is LockedGuideAction.PlayArchive -> onPlayArchive(action.channel, action.program, playerCategoryId, playerIsVirtualCategory, providerId, "guide")
    }
}

/** The catch-up (timeshift) URL of [program]: the live URL's `/live/user/pass/` path turned into `/timeshift/user/pass/minutes/start/`. */
private fun archiveUrl(channel: Channel, program: Program): String {
    // `SimpleDateFormat` formats in the JVM's default time zone. `Locale.US` keeps the digits
    // ASCII.
    val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(program.startTime))
    // Whole minutes, truncated. A program of 5,400,000 ms gives 90; one lasting 59.5 minutes gives
    // 59.
    val minutes = (program.endTime - program.startTime) / 60_000L
    // `$1` and `$2` are not Kotlin templates, since identifiers cannot start with a digit; they
    // reach the regex as group references. For example, "…/live/u/p/123.ts" becomes
    // "…/timeshift/u/p/90/<start>/123.ts". A URL with no match is returned unchanged, and every
    // match in the URL is rewritten.
    return channel.streamUrl.replace(Regex("/live/([^/]+)/([^/]+)/"), "/timeshift/$1/$2/$minutes/$start/")
}
