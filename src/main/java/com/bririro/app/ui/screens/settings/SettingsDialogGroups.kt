/*
 * Groups the settings screen's modal dialogs. The caller owns every show flag and passes it with a
 * setter; each group renders only the flagged dialogs and clears the flag on dismiss or choice.
 * Picks are written straight to viewModel.preferences or to SettingsViewModel methods, and the
 * dialogs show new values only once they come back in uiState. Choice reduces most preference
 * dialogs to one call. The protection group runs a small PIN entry sequence held in local state.
 * The source management group reads and writes the mutable dialog state shared with the source
 * section.
 */
package com.bririro.app.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.tv.material3.Button
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.MainActivity
import com.bririro.app.R
import com.bririro.app.navigation.PlayerNavigationRequest
import com.bririro.app.navigation.Routes
import com.bririro.app.navigation.navigateIfPresent
import com.bririro.app.ui.screens.player.PlayerViewModel
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.surfaceElevated
import com.bririro.app.ui.theme.textSecondary
import com.bririro.domain.model.AudioOutputPreference
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.domain.model.VodHttpProtocolMode
import kotlinx.coroutines.CoroutineScope

/**
 * One preset list serves the timeshift depth, stop timer and idle timer dialogs; minutesLabel
 * shows 0 as off.
 */
private val MINUTE_TIMERS = PlayerViewModel.PLAYBACK_TIMER_PRESETS_MINUTES
/**
 * Shared by the four timeout dialogs and shown in seconds.
 */
private val SECOND_TIMEOUTS = listOf(3, 5, 8, 10, 15, 30)
/**
 * Stored as these raw strings and only prettified for display.
 */
private val QUALITIES = listOf("AUTO", "2160P", "1080P", "720P", "480P")
/**
 * Order matters: the app language dialog offers only the first five entries.
 */
private val LANGUAGES = listOf("", "en", "de", "fr", "es", "it", "pt", "ar", "tr")

/**
 * Renders nothing while show is false. A pick calls set and then closes the dialog; dismissing
 * closes it without calling set.
 */
@Composable
private fun <T> Choice(show: Boolean, onShow: (Boolean) -> Unit, title: Int, options: List<T>, current: T, label: @Composable (T) -> String, set: (T) -> Unit) {
    if (show) SettingsChoiceDialog(stringResource(title), options, current, label, { onShow(false) }) { set(it); onShow(false) }
}

/**
 * Zero is shown as the off label rather than as "0 minutes".
 */
@Composable
internal fun minutesLabel(value: Int) = if (value == 0) stringResource(R.string.settings_off) else stringResource(R.string.settings_minutes, value)

@Composable
internal fun secondsLabel(value: Int) = stringResource(R.string.settings_seconds, value)

/**
 * An empty stored value is shown as the auto label; anything else is prettified.
 */
@Composable
internal fun choiceLabel(value: String) = if (value.isEmpty()) stringResource(R.string.settings_auto) else prettify(value)

/** The playback, guide, language and live TV preference dialogs. */
@Composable
internal fun SettingsPreferenceDialogs(
    uiState: SettingsUiState, viewModel: SettingsViewModel, context: Context,
    showGuideDefaultCategoryDialog: Boolean, onGuideDefaultCategoryDialogChange: (Boolean) -> Unit,
    showPlaybackSpeedDialog: Boolean, onPlaybackSpeedDialogChange: (Boolean) -> Unit,
    showTimeFormatDialog: Boolean, onTimeFormatDialogChange: (Boolean) -> Unit,
    showAudioVideoOffsetDialog: Boolean, onAudioVideoOffsetDialogChange: (Boolean) -> Unit,
    showDecoderModeDialog: Boolean, onDecoderModeDialogChange: (Boolean) -> Unit,
    showAudioOutputPreferenceDialog: Boolean, onAudioOutputPreferenceDialogChange: (Boolean) -> Unit,
    showSurfaceModeDialog: Boolean, onSurfaceModeDialogChange: (Boolean) -> Unit,
    showVodHttpProtocolDialog: Boolean, onVodHttpProtocolDialogChange: (Boolean) -> Unit,
    showTimeshiftDepthDialog: Boolean, onTimeshiftDepthDialogChange: (Boolean) -> Unit,
    showDefaultStopTimerDialog: Boolean, onDefaultStopTimerDialogChange: (Boolean) -> Unit,
    showDefaultIdleTimerDialog: Boolean, onDefaultIdleTimerDialogChange: (Boolean) -> Unit,
    showControlsTimeoutDialog: Boolean, onControlsTimeoutDialogChange: (Boolean) -> Unit,
    showLiveOverlayTimeoutDialog: Boolean, onLiveOverlayTimeoutDialogChange: (Boolean) -> Unit,
    showNoticeTimeoutDialog: Boolean, onNoticeTimeoutDialogChange: (Boolean) -> Unit,
    showDiagnosticsTimeoutDialog: Boolean, onDiagnosticsTimeoutDialogChange: (Boolean) -> Unit,
    showLiveTvFiltersDialog: Boolean, onLiveTvFiltersDialogChange: (Boolean) -> Unit,
    showAudioLanguageDialog: Boolean, onAudioLanguageDialogChange: (Boolean) -> Unit,
    showSubtitleSizeDialog: Boolean, onSubtitleSizeDialogChange: (Boolean) -> Unit,
    showSubtitleTextColorDialog: Boolean, onSubtitleTextColorDialogChange: (Boolean) -> Unit,
    showSubtitleBackgroundDialog: Boolean, onSubtitleBackgroundDialogChange: (Boolean) -> Unit,
    showWifiQualityDialog: Boolean, onWifiQualityDialogChange: (Boolean) -> Unit,
    showEthernetQualityDialog: Boolean, onEthernetQualityDialogChange: (Boolean) -> Unit,
    showLanguageDialog: Boolean, onLanguageDialogChange: (Boolean) -> Unit,
    categorySortDialogType: ContentType?, onCategorySortDialogTypeChange: (ContentType?) -> Unit
) {
    // An empty entry is put ahead of the live category names and is labelled auto.
    Choice(showGuideDefaultCategoryDialog, onGuideDefaultCategoryDialogChange, R.string.settings_guide_default_category,
        listOf("") + uiState.liveCategoryNames, uiState.guideDefaultCategory, { it.ifEmpty { stringResource(R.string.settings_auto) } }, viewModel.preferences::setGuideDefaultCategory)
    Choice(showPlaybackSpeedDialog, onPlaybackSpeedDialogChange, R.string.settings_playback_speed,
        listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f), uiState.playbackSpeed, { speedLabel(it) }, viewModel.preferences::setPlaybackSpeed)
    Choice(showTimeFormatDialog, onTimeFormatDialogChange, R.string.settings_time_format, listOf("", "12H", "24H"), uiState.timeFormat, { choiceLabel(it) }, viewModel.preferences::setTimeFormat)
    // Eleven offsets from -500 to 500 ms in steps of 100.
    Choice(showAudioVideoOffsetDialog, onAudioVideoOffsetDialogChange, R.string.settings_audio_video_offset,
        (-500..500 step 100).toList(), uiState.audioVideoOffset, { stringResource(R.string.settings_milliseconds, it) }, viewModel.preferences::setAudioVideoOffset)
    Choice(showDecoderModeDialog, onDecoderModeDialogChange, R.string.settings_decoder_mode, DecoderMode.entries, uiState.decoderMode, { prettify(it.name) }, viewModel.preferences::setDecoderMode)
    Choice(showAudioOutputPreferenceDialog, onAudioOutputPreferenceDialogChange, R.string.settings_audio_output,
        AudioOutputPreference.entries, uiState.audioOutputPreference, { prettify(it.name) }, viewModel.preferences::setAudioOutputPreference)
    Choice(showSurfaceModeDialog, onSurfaceModeDialogChange, R.string.settings_surface_mode, PlayerSurfaceMode.entries, uiState.surfaceMode, { prettify(it.name) }, viewModel.preferences::setSurfaceMode)
    Choice(showVodHttpProtocolDialog, onVodHttpProtocolDialogChange, R.string.settings_vod_http_protocol,
        VodHttpProtocolMode.entries, uiState.vodHttpProtocolMode, { prettify(it.name) }, viewModel.preferences::setVodHttpProtocolMode)
    Choice(showTimeshiftDepthDialog, onTimeshiftDepthDialogChange, R.string.settings_timeshift_depth, MINUTE_TIMERS, uiState.timeshiftDepth, { minutesLabel(it) }, viewModel.preferences::setTimeshiftDepth)
    Choice(showDefaultStopTimerDialog, onDefaultStopTimerDialogChange, R.string.settings_default_stop_timer, MINUTE_TIMERS, uiState.defaultStopTimer, { minutesLabel(it) }, viewModel.preferences::setDefaultStopTimer)
    Choice(showDefaultIdleTimerDialog, onDefaultIdleTimerDialogChange, R.string.settings_default_idle_timer, MINUTE_TIMERS, uiState.defaultIdleTimer, { minutesLabel(it) }, viewModel.preferences::setDefaultIdleTimer)
    Choice(showControlsTimeoutDialog, onControlsTimeoutDialogChange, R.string.settings_controls_timeout, SECOND_TIMEOUTS, uiState.controlsTimeout, { secondsLabel(it) }, viewModel.preferences::setControlsTimeout)
    Choice(showLiveOverlayTimeoutDialog, onLiveOverlayTimeoutDialogChange, R.string.settings_live_overlay_timeout, SECOND_TIMEOUTS, uiState.liveOverlayTimeout, { secondsLabel(it) }, viewModel.preferences::setLiveOverlayTimeout)
    Choice(showNoticeTimeoutDialog, onNoticeTimeoutDialogChange, R.string.settings_notice_timeout, SECOND_TIMEOUTS, uiState.noticeTimeout, { secondsLabel(it) }, viewModel.preferences::setNoticeTimeout)
    Choice(showDiagnosticsTimeoutDialog, onDiagnosticsTimeoutDialogChange, R.string.settings_diagnostics_timeout, SECOND_TIMEOUTS, uiState.diagnosticsTimeout, { secondsLabel(it) }, viewModel.preferences::setDiagnosticsTimeout)
    Choice(showAudioLanguageDialog, onAudioLanguageDialogChange, R.string.settings_audio_language, LANGUAGES, uiState.preferredAudioLanguage, { languageLabel(it) }, viewModel.preferences::setPreferredAudioLanguage)
    Choice(showSubtitleSizeDialog, onSubtitleSizeDialogChange, R.string.settings_subtitle_size, listOf("SMALL", "MEDIUM", "LARGE"), uiState.subtitleSize, { choiceLabel(it) }, viewModel.preferences::setSubtitleSize)
    Choice(showSubtitleTextColorDialog, onSubtitleTextColorDialogChange, R.string.settings_subtitle_text_color,
        listOf("WHITE", "YELLOW", "CYAN", "GREEN"), uiState.subtitleTextColor, { choiceLabel(it) }, viewModel.preferences::setSubtitleTextColor)
    Choice(showSubtitleBackgroundDialog, onSubtitleBackgroundDialogChange, R.string.settings_subtitle_background,
        listOf("NONE", "SHADOW", "BOX"), uiState.subtitleBackground, { choiceLabel(it) }, viewModel.preferences::setSubtitleBackground)
    Choice(showWifiQualityDialog, onWifiQualityDialogChange, R.string.settings_wifi_quality, QUALITIES, uiState.wifiQuality, { choiceLabel(it) }, viewModel.preferences::setWifiQuality)
    Choice(showEthernetQualityDialog, onEthernetQualityDialogChange, R.string.settings_ethernet_quality, QUALITIES, uiState.ethernetQuality, { choiceLabel(it) }, viewModel.preferences::setEthernetQuality)
    // take(5) limits the app language choices to the head of LANGUAGES.
    Choice(showLanguageDialog, onLanguageDialogChange, R.string.settings_app_language, LANGUAGES.take(5), uiState.appLanguage, { languageLabel(it) }, viewModel.preferences::setAppLanguage)
    // The sort dialog stays open while a content type is set, and setting null closes it. A type
    // missing from the map shows DEFAULT as current.
    categorySortDialogType?.let { type ->
        SettingsChoiceDialog(stringResource(R.string.settings_category_order), CategorySortMode.entries, uiState.categorySortModes[type] ?: CategorySortMode.DEFAULT,
            { prettify(it.name) }, { onCategorySortDialogTypeChange(null) }) {
            viewModel.setCategorySortMode(type, it)
            onCategorySortDialogTypeChange(null)
        }
    }
    // The draft lives only while the panel is composed, so reopening starts with an empty field.
    if (showLiveTvFiltersDialog) {
        var draft by remember { mutableStateOf("") }
        val filters = uiState.liveTvQuickFilters
        // Built once per composition with the remove callback, so every row can delete its own
        // filter.
        val rowContent = LiveTvQuickFilterItemContent(filters, viewModel::removeLiveTvQuickFilter)
        // The panel's confirm button adds the draft and clears it but leaves the panel open for
        // the next entry.
        SettingsPanel(
            stringResource(R.string.settings_live_tv_quick_filters), { onLiveTvFiltersDialogChange(false) },
            stringResource(R.string.settings_add), { viewModel.addLiveTvQuickFilter(draft); draft = "" }
        ) {
            // The list is capped at 300 dp so the text field below stays on screen.
            LazyColumn(modifier = Modifier.heightIn(max = 300.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by the filter string itself, so list state follows each filter
                // when entries are removed.
                items(
                    count = filters.size,
                    key = LiveTvQuickFilterKey({ it as String }, filters),
                    contentType = LiveTvQuickFilterContentType(LiveTvQuickFilterDefaultContentType, filters)
                ) { index -> with(rowContent) { invoke(index) } }
            }
            SettingsTextField(draft, { draft = it }, stringResource(R.string.settings_live_tv_quick_filter_new))
        }
    }
}

/**
 * The PIN dialog (set a PIN: the current one first when there is one, then the new one twice;
 * unlock a level change: the current one) and the parental-level dialog.
 */
@Composable
internal fun SettingsProtectionDialogs(
    uiState: SettingsUiState, viewModel: SettingsViewModel, context: Context, scope: CoroutineScope,
    showPinDialog: Boolean, onPinDialogChange: (Boolean) -> Unit,
    showLevelDialog: Boolean, onLevelDialogChange: (Boolean) -> Unit,
    pinError: String?, onPinErrorChange: (String?) -> Unit,
    pendingAction: ProtectionAction?, onPendingActionChange: (ProtectionAction?) -> Unit,
    pendingProtectionLevel: Int?, onPendingProtectionLevelChange: (Int?) -> Unit
) {
    // Step marker: null means no new PIN has been asked for yet, an empty string means the next
    // entry is the new PIN, and any other value is the new PIN waiting for confirmation.
    var newPin by remember { mutableStateOf<String?>(null) }
    // Resets every piece of PIN state, so the next opening starts from the first step.
    fun close() {
        newPin = null
        onPinErrorChange(null)
        onPendingActionChange(null)
        onPendingProtectionLevelChange(null)
        onPinDialogChange(false)
    }
    // With a PIN set, a level change is held as pending and needs the PIN first; without one it is
    // saved at once.
    if (showLevelDialog) {
        SettingsChoiceDialog(stringResource(R.string.settings_parental_level), PARENTAL_LEVELS.indices.toList(), uiState.parentalLevel,
            { stringResource(PARENTAL_LEVELS[it]) }, { onLevelDialogChange(false) }) { level ->
            onLevelDialogChange(false)
            if (uiState.hasPin) {
                onPendingProtectionLevelChange(level)
                onPendingActionChange(ProtectionAction.CHANGE_LEVEL)
                onPinDialogChange(true)
            } else viewModel.preferences.setParentalLevel(level)
        }
    }
    // The PIN dialog needs both the flag and a pending action; either missing hides it.
    if (!showPinDialog || pendingAction == null) return
    // With a PIN set, CHANGE_LEVEL always verifies, while setting a PIN verifies only until a new
    // PIN step begins. Without a PIN, verification is skipped and entry starts at the new PIN.
    // Example with an existing PIN: current title, then new title once the marker is empty, then
    // confirm once it holds the entry.
    val verifying = uiState.hasPin && (pendingAction == ProtectionAction.CHANGE_LEVEL || newPin == null)
    val title = when {
        verifying -> R.string.settings_pin_current
        newPin.isNullOrEmpty() -> R.string.settings_pin_new
        else -> R.string.settings_pin_confirm
    }
    // Resolved through context because the messages are used inside the entry callback, which is
    // not composable.
    val incorrect = context.getString(R.string.home_incorrect_pin)
    val mismatch = context.getString(R.string.settings_pin_mismatch)
    SettingsTextDialog(stringResource(title), "", onDismiss = ::close, error = pinError) { entry ->
        when {
            // A wrong PIN keeps the dialog open with an error. A right one either applies the
            // pending level and closes, or moves on to entering the new PIN.
            verifying -> if (!viewModel.preferences.verifyPin(entry)) onPinErrorChange(incorrect) else {
                onPinErrorChange(null)
                if (pendingAction == ProtectionAction.CHANGE_LEVEL) {
                    pendingProtectionLevel?.let(viewModel.preferences::setParentalLevel)
                    close()
                } else newPin = ""
            }
            // A new PIN needs at least four characters, all digits; "123" and "12a4" both fail
            // with the rule message.
            newPin.isNullOrEmpty() -> if (entry.length < 4 || entry.any { !it.isDigit() }) onPinErrorChange(context.getString(R.string.settings_pin_rule)) else {
                onPinErrorChange(null)
                newPin = entry
            }
            // A matching second entry saves the PIN and closes.
            entry == newPin -> {
                viewModel.preferences.setPin(entry)
                close()
            }
            else -> {
                // A mismatch goes back to the new PIN step rather than to verification, because
                // the marker stays non-null.
                onPinErrorChange(mismatch)
                newPin = ""
            }
        }
    }
}

/** The recording pattern, retention, concurrency and padding dialogs. */
@Composable
internal fun SettingsRecordingDialogs(
    uiState: SettingsUiState, viewModel: SettingsViewModel,
    showRecordingPatternDialog: Boolean, onRecordingPatternDialogChange: (Boolean) -> Unit,
    showRecordingRetentionDialog: Boolean, onRecordingRetentionDialogChange: (Boolean) -> Unit,
    showRecordingConcurrencyDialog: Boolean, onRecordingConcurrencyDialogChange: (Boolean) -> Unit,
    showRecordingPaddingDialog: Boolean, onRecordingPaddingDialogChange: (Boolean) -> Unit
) {
    // A blank pattern is ignored but still closes the dialog; other entries are trimmed before
    // saving.
    if (showRecordingPatternDialog) {
        SettingsTextDialog(stringResource(R.string.settings_recording_pattern), uiState.recordingPattern, { onRecordingPatternDialogChange(false) }) {
            if (it.isNotBlank()) viewModel.preferences.setRecordingPattern(it.trim())
            onRecordingPatternDialogChange(false)
        }
    }
    Choice(showRecordingRetentionDialog, onRecordingRetentionDialogChange, R.string.settings_recording_retention,
        listOf(0, 7, 14, 30, 90), uiState.recordingRetention, { retentionLabel(it) }, viewModel.preferences::setRecordingRetention)
    // Concurrency choices run from 1 to 4.
    Choice(showRecordingConcurrencyDialog, onRecordingConcurrencyDialogChange, R.string.settings_recording_concurrency,
        (1..4).toList(), uiState.recordingConcurrency, { it.toString() }, viewModel.preferences::setRecordingConcurrency)
    Choice(showRecordingPaddingDialog, onRecordingPaddingDialogChange, R.string.settings_recording_padding,
        listOf(0, 1, 2, 5, 10, 15), uiState.recordingPadding, { stringResource(R.string.settings_minutes, it) }, viewModel.preferences::setRecordingPadding)
}

/** A source's actions, its sync choices (TV, movies, guide), its details, and the make-active and delete confirmations. */
@Composable
internal fun SettingsProviderManagementDialogs(uiState: SettingsUiState, viewModel: SettingsViewModel, providerSectionState: SettingsProviderSectionState) {
    // The dialog state is shared with the source section; assigning its fields opens and closes
    // the dialogs below.
    val state = providerSectionState.dialogState
    // The summary shows once a sync has been started for a source and isSyncing is false, so it
    // appears when the sync finishes. Its counts come from that source's entry in
    // uiState.providers.
    val synced = uiState.providers.firstOrNull { it.provider.id == state.syncedProviderId }
    if (synced != null && !uiState.isSyncing) {
        AlertDialog(
            onDismissRequest = { state.syncedProviderId = null },
            title = { Text(stringResource(R.string.settings_provider_synced, state.syncedProviderName.orEmpty())) },
            text = { Text(stringResource(R.string.settings_provider_counts, synced.channelCount, synced.movieCount)) },
            confirmButton = { Surface(onClick = { state.syncedProviderId = null }) { Text(stringResource(R.string.player_close), modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) } },
            containerColor = surfaceElevated, titleContentColor = onSurface, textContentColor = textSecondary
        )
    }
    // Every dialog after this point needs a selected source; without one, only the summary above
    // can show.
    val provider = state.selectedProvider ?: return
    // Shared confirm/cancel dialog; extra content is drawn under the optional body.
    @Composable
    fun dialog(title: String, body: String?, confirm: Int, onDismiss: () -> Unit, onConfirm: () -> Unit, extra: @Composable () -> Unit = {}) = AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { body?.let { Text(it) }; extra() } },
        confirmButton = { Surface(onClick = onConfirm) { Text(stringResource(confirm), modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) } },
        dismissButton = { Surface(onClick = onDismiss, content = ComposableSingletonsSettingsSelectionDialogComponentsKt.cancelContent) },
        containerColor = surfaceElevated, titleContentColor = onSurface, textContentColor = textSecondary
    )
    if (state.showProviderActionsDialog) {
        val close = { state.showProviderActionsDialog = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(provider.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The make-active action is left out for the source that is already active.
                    // Each row closes the actions dialog before opening its own.
                    listOf(
                        R.string.settings_provider_sync_now to { state.showProviderSyncDialog = true },
                        R.string.settings_provider_make_active to { state.showProviderActivateDialog = true },
                        R.string.settings_provider_info to { state.showProviderInfoDialog = true },
                        R.string.settings_provider_delete to { state.showProviderDeleteDialog = true }
                    ).filter { (label, _) -> label != R.string.settings_provider_make_active || !provider.isActive }.forEach { (label, action) ->
                        SettingsRow(stringResource(label), null) { close(); action() }
                    }
                }
            },
            confirmButton = { Surface(onClick = close, content = ComposableSingletonsSettingsSelectionDialogComponentsKt.cancelContent) },
            containerColor = surfaceElevated, titleContentColor = onSurface, textContentColor = textSecondary
        )
    }
    if (state.showProviderSyncDialog) {
        // Confirming records the source's id and name before starting the sync, which is what
        // makes the summary dialog appear afterwards.
        dialog(stringResource(R.string.settings_provider_sync_title, provider.name), null, R.string.settings_provider_sync_now, { state.showProviderSyncDialog = false }, {
            state.showProviderSyncDialog = false
            state.syncedProviderId = provider.id
            state.syncedProviderName = provider.name
            viewModel.syncProvider(provider, state.providerSyncSelection)
        }) {
            // Each row adds or removes its part from the sync selection set.
            listOf(ProviderSyncSelection.TV to R.string.settings_sync_tv, ProviderSyncSelection.MOVIES to R.string.settings_sync_movies, ProviderSyncSelection.EPG to R.string.settings_sync_epg)
                .forEach { (part, label) ->
                    val on = part in state.providerSyncSelection
                    SettingsRow(stringResource(label), onOff(on)) {
                        state.providerSyncSelection = if (on) state.providerSyncSelection - part else state.providerSyncSelection + part
                    }
                }
        }
    }
    if (state.showProviderActivateDialog) {
        dialog(provider.name, stringResource(R.string.settings_provider_make_active_body), R.string.settings_provider_make_active, { state.showProviderActivateDialog = false }, onConfirm = {
            state.showProviderActivateDialog = false
            viewModel.makeProviderActive(provider)
        })
    }
    if (state.showProviderDeleteDialog) {
        dialog(provider.name, stringResource(R.string.settings_provider_delete_body), R.string.settings_provider_delete, { state.showProviderDeleteDialog = false }, onConfirm = {
            state.showProviderDeleteDialog = false
            viewModel.deleteProvider(provider)
        })
    }
    if (state.showProviderInfoDialog) {
        // Lists type, server URL (or the M3U URL when there is none), username and status,
        // dropping empty lines.
        val info = listOf(prettify(provider.type.name), provider.serverUrl.ifEmpty { provider.m3uUrl }, provider.username, prettify(provider.status.name))
            .filter { it.isNotEmpty() }.joinToString("\n")
        dialog(provider.name, info, R.string.player_close, { state.showProviderInfoDialog = false }, { state.showProviderInfoDialog = false })
    }
}

/** The finished recordings: play one through the player route, or delete it. */
@Composable
internal fun SettingsRecordingBrowserDialog(
    show: Boolean, uiState: SettingsUiState, selectedRecordingId: Long?, onSelectRecordingId: (Long?) -> Unit,
    onShowChange: (Boolean) -> Unit, activity: MainActivity?, currentRoute: String, viewModel: SettingsViewModel
) {
    // Nothing is drawn while hidden.
    if (!show) return
    AlertDialog(
        onDismissRequest = { onShowChange(false) },
        title = { Text(stringResource(R.string.settings_recording_browser)) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (uiState.recordings.isEmpty()) item { Text(stringResource(R.string.settings_recordings_none)) }
                items(uiState.recordings.size) { index ->
                    val recording = uiState.recordings[index]
                    val title = recording.programTitle ?: recording.contentName
                    // Clicking the selected recording again clears the selection, and only the
                    // selected one shows its buttons.
                    SettingsRow(title, recording.contentName) { onSelectRecordingId(recording.id.takeIf { it != selectedRecordingId }) }
                    if (recording.id == selectedRecordingId) {
                        Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Plays the recorded file when outputPath is set, otherwise the stream
                            // URL, as live content. Navigation is skipped when already on the
                            // player route or when there is no activity.
                            Button(onClick = {
                                val request = PlayerNavigationRequest(recording.outputPath ?: recording.streamUrl, title, recording.contentId, recording.providerId, ContentType.LIVE.name)
                                if (currentRoute != Routes.PLAYER) activity?.navController?.navigateIfPresent(Routes.player(request))
                            }) { Text(stringResource(R.string.settings_recording_play)) }
                            // Deleting also clears the selection so no buttons point at the
                            // removed recording.
                            Button(onClick = { viewModel.deleteRecording(recording); onSelectRecordingId(null) }) { Text(stringResource(R.string.settings_recording_delete)) }
                        }
                    }
                }
            }
        },
        confirmButton = { Surface(onClick = { onShowChange(false) }) { Text(stringResource(R.string.player_close), modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) } },
        containerColor = surfaceElevated, titleContentColor = onSurface, textContentColor = textSecondary
    )
}

/** The update URL setting, edited in a text dialog. */
@Composable
internal fun SettingsUpdateUrlRow(uiState: SettingsUiState, viewModel: SettingsViewModel = hiltViewModel()) {
    // Edit mode is local, so the dialog closes whenever this row leaves composition.
    var edit by remember { mutableStateOf(false) }
    Column {
        SettingsRow(stringResource(R.string.settings_update_url), uiState.updateUrl.ifEmpty { stringResource(R.string.settings_not_set) }) { edit = true }
        // Saves the trimmed entry with no blank check, unlike the recording pattern; an empty URL
        // shows the not-set label.
        if (edit) SettingsTextDialog(stringResource(R.string.settings_update_url), uiState.updateUrl, { edit = false }) { viewModel.preferences.setUpdateUrl(it.trim()); edit = false }
    }
}
