/*
 * Defines the lazy-list builders for each settings category and the row widgets they share. Each
 * section function runs inside a LazyListScope and adds its header and rows as items. Clicks do
 * not change settings themselves; they call back with true to open the matching dialog, or call
 * the navigation and view model lambdas passed in. Most labels arrive as ready strings from the
 * screen, so the sections mostly arrange them. settingsRow wraps SettingsRow in an item so that
 * code outside a composable can add rows, and small composable helpers format retention days and
 * on/off values.
 */
package com.bririro.app.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Provider

/** A section title. */
internal fun LazyListScope.settingsHeader(title: Int) = item {
    // The string is resolved inside the item, where composition is available.
    Text(stringResource(title), style = MaterialTheme.typography.titleMedium, color = AppColors.textPrimary)
}

/** A setting: its name and current value; a click opens its dialog. */
internal fun LazyListScope.settingsRow(title: Int, value: String?, onClick: () -> Unit) = item { SettingsRow(stringResource(title), value, onClick) }

/**
 * A null value leaves only the title, as in action rows such as Plugins and Clear history; the
 * whole row is one clickable surface calling onClick.
 */
@Composable
internal fun SettingsRow(title: String, value: String?, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), color = AppColors.textPrimary)
            value?.let { Text(it, color = AppColors.textSecondary) }
        }
    }
}

internal fun providerSection(
    scope: LazyListScope,
    uiState: SettingsUiState,
    onAddProvider: () -> Unit,
    onEditProvider: (Provider) -> Unit,
    onNavigateToParentalControl: (Long) -> Unit,
    viewModel: SettingsViewModel,
    providerState: SettingsProviderSectionState,
    onNavigateToPlugins: () -> Unit
) = with(scope) {
    settingsHeader(R.string.settings_category_sources)
    // Each provider is its own item keyed by its id, so item state follows a provider when the
    // list changes; ids must be unique.
    uiState.providers.forEach { item ->
        item(key = "provider-${item.provider.id}") {
            val provider = item.provider
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SettingsRow(
                    title = provider.name + if (provider.isActive) " · " + stringResource(R.string.settings_provider_active) else "",
                    value = stringResource(R.string.settings_provider_counts, item.channelCount, item.movieCount),
                    onClick = { providerState.open(provider) }
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onEditProvider(provider) }) { Text(stringResource(R.string.settings_provider_edit)) }
                    // Parental controls are opened for this provider only, by its id.
                    Button(onClick = { onNavigateToParentalControl(provider.id) }) { Text(stringResource(R.string.settings_provider_parental_controls)) }
                }
            }
        }
    }
    item { Button(onClick = onAddProvider) { Text(stringResource(R.string.settings_provider_add)) } }
    // A null value gives a title-only row that navigates to plugins.
    settingsRow(R.string.settings_plugins, null, onNavigateToPlugins)
}

internal fun settingsPlaybackSection(
    scope: LazyListScope, uiState: SettingsUiState, viewModel: SettingsViewModel,
    timeshiftDepthLabel: String, decoderModeLabel: String, audioOutputPreferenceLabel: String, surfaceModeLabel: String,
    vodHttpProtocolLabel: String, playbackSpeedLabel: String, defaultStopTimerLabel: String, defaultIdleTimerLabel: String,
    audioVideoOffsetLabel: String, controlsTimeoutLabel: String, liveOverlayTimeoutLabel: String, noticeTimeoutLabel: String,
    diagnosticsTimeoutLabel: String, preferredAudioLanguageLabel: String, subtitleSizeLabel: String, subtitleTextColorLabel: String,
    subtitleBackgroundLabel: String, wifiQualityLabel: String, ethernetQualityLabel: String, lastSpeedTestLabel: String,
    lastSpeedTestSummary: String, speedTestRecommendationLabel: String,
    onShowTimeshiftDepth: (Boolean) -> Unit, onShowDecoderMode: (Boolean) -> Unit, onShowAudioOutputPreference: (Boolean) -> Unit,
    onShowSurfaceMode: (Boolean) -> Unit, onShowVodHttpProtocol: (Boolean) -> Unit, onShowPlaybackSpeed: (Boolean) -> Unit,
    onShowDefaultStopTimer: (Boolean) -> Unit, onShowDefaultIdleTimer: (Boolean) -> Unit, onShowAudioVideoOffset: (Boolean) -> Unit,
    onShowControlsTimeout: (Boolean) -> Unit, onShowLiveOverlayTimeout: (Boolean) -> Unit, onShowNoticeTimeout: (Boolean) -> Unit,
    onShowDiagnosticsTimeout: (Boolean) -> Unit, onShowAudioLanguage: (Boolean) -> Unit, onShowSubtitleSize: (Boolean) -> Unit,
    onShowSubtitleTextColor: (Boolean) -> Unit, onShowSubtitleBackground: (Boolean) -> Unit, onShowWifiQuality: (Boolean) -> Unit,
    onShowEthernetQuality: (Boolean) -> Unit
) = with(scope) {
    settingsHeader(R.string.settings_category_playback)
    // Each Triple holds the title resource, the ready label and the dialog opener. The list order
    // is the on-screen order and differs from the parameter order, e.g. decoder mode comes first
    // and timeshift depth fifth.
    listOf(
        Triple(R.string.settings_decoder_mode, decoderModeLabel, onShowDecoderMode),
        Triple(R.string.settings_surface_mode, surfaceModeLabel, onShowSurfaceMode),
        Triple(R.string.settings_audio_output, audioOutputPreferenceLabel, onShowAudioOutputPreference),
        Triple(R.string.settings_vod_http_protocol, vodHttpProtocolLabel, onShowVodHttpProtocol),
        Triple(R.string.settings_timeshift_depth, timeshiftDepthLabel, onShowTimeshiftDepth),
        Triple(R.string.settings_playback_speed, playbackSpeedLabel, onShowPlaybackSpeed),
        Triple(R.string.settings_default_stop_timer, defaultStopTimerLabel, onShowDefaultStopTimer),
        Triple(R.string.settings_default_idle_timer, defaultIdleTimerLabel, onShowDefaultIdleTimer),
        Triple(R.string.settings_audio_video_offset, audioVideoOffsetLabel, onShowAudioVideoOffset),
        Triple(R.string.settings_controls_timeout, controlsTimeoutLabel, onShowControlsTimeout),
        Triple(R.string.settings_live_overlay_timeout, liveOverlayTimeoutLabel, onShowLiveOverlayTimeout),
        Triple(R.string.settings_notice_timeout, noticeTimeoutLabel, onShowNoticeTimeout),
        Triple(R.string.settings_diagnostics_timeout, diagnosticsTimeoutLabel, onShowDiagnosticsTimeout),
        Triple(R.string.settings_audio_language, preferredAudioLanguageLabel, onShowAudioLanguage),
        Triple(R.string.settings_subtitle_size, subtitleSizeLabel, onShowSubtitleSize),
        Triple(R.string.settings_subtitle_text_color, subtitleTextColorLabel, onShowSubtitleTextColor),
        Triple(R.string.settings_subtitle_background, subtitleBackgroundLabel, onShowSubtitleBackground),
        Triple(R.string.settings_wifi_quality, wifiQualityLabel, onShowWifiQuality),
        Triple(R.string.settings_ethernet_quality, ethernetQualityLabel, onShowEthernetQuality)
    ).forEach { (title, value, onShow) -> settingsRow(title, value) { onShow(true) } }
    // The speed test card follows all the playback rows.
    item { SettingsInternetSpeedTestCard(uiState, viewModel, lastSpeedTestLabel, lastSpeedTestSummary, speedTestRecommendationLabel) }
}

internal fun settingsBrowsingSection(
    scope: LazyListScope, uiState: SettingsUiState, viewModel: SettingsViewModel, context: Context,
    guideDefaultCategoryLabel: String, timeFormatLabel: String, appLanguageLabel: String,
    onShowLiveTvMode: (Boolean) -> Unit, onShowLiveTvFilters: (Boolean) -> Unit, onShowLiveTvQuickFilterVisibility: (Boolean) -> Unit,
    onShowLiveChannelNumbering: (Boolean) -> Unit, onShowLiveChannelGrouping: (Boolean) -> Unit, onShowGroupedChannelLabel: (Boolean) -> Unit,
    onShowLiveVariantPreference: (Boolean) -> Unit, onShowGuideDefaultCategory: (Boolean) -> Unit, onShowTimeFormat: (Boolean) -> Unit,
    onShowVodViewMode: (Boolean) -> Unit, onCategorySortDialogType: (ContentType?) -> Unit, onShowLanguage: (Boolean) -> Unit
) = with(scope) {
    settingsHeader(R.string.settings_category_live_tv)
    // These modes are shown as their enum names passed through prettify, unlike the ready-made
    // labels of the playback section.
    listOf(
        Triple(R.string.settings_live_tv_channel_mode, uiState.liveTvChannelMode.name, onShowLiveTvMode),
        Triple(R.string.settings_live_tv_quick_filter_visibility, uiState.liveTvQuickFilterVisibilityMode.name, onShowLiveTvQuickFilterVisibility),
        Triple(R.string.settings_live_channel_numbering, uiState.liveChannelNumberingMode.name, onShowLiveChannelNumbering),
        Triple(R.string.settings_live_channel_grouping, uiState.liveChannelGroupingMode.name, onShowLiveChannelGrouping),
        Triple(R.string.settings_grouped_channel_label, uiState.groupedChannelLabelMode.name, onShowGroupedChannelLabel),
        Triple(R.string.settings_live_variant_preference, uiState.liveVariantPreferenceMode.name, onShowLiveVariantPreference),
        Triple(R.string.settings_vod_view_mode, uiState.vodViewMode.name, onShowVodViewMode)
    ).forEach { (title, value, onShow) -> item { SettingsLiveTvModeRow(stringResource(title), prettify(value)) { onShow(true) } } }
    // context.getString is used because this runs while the list is built, outside composition;
    // the count reflects uiState at that moment.
    settingsRow(R.string.settings_live_tv_quick_filters, context.getString(R.string.settings_filter_count, uiState.liveTvQuickFilters.size)) { onShowLiveTvFilters(true) }
    listOf(ContentType.LIVE to R.string.settings_category_order_live, ContentType.MOVIE to R.string.settings_category_order_movies, ContentType.SERIES to R.string.settings_category_order_series)
        .forEach { (type, title) -> settingsRow(title, prettify(uiState.categorySortModes[type]?.name.orEmpty().ifEmpty { "DEFAULT" })) { onCategorySortDialogType(type) } }
    settingsRow(R.string.settings_guide_default_category, guideDefaultCategoryLabel) { onShowGuideDefaultCategory(true) }
    settingsRow(R.string.settings_time_format, timeFormatLabel) { onShowTimeFormat(true) }
    settingsRow(R.string.settings_app_language, appLanguageLabel) { onShowLanguage(true) }
}

internal fun settingsPrivacySection(
    scope: LazyListScope, uiState: SettingsUiState, viewModel: SettingsViewModel,
    onPendingProtectionLevel: (Int?) -> Unit, onPendingAction: (ProtectionAction?) -> Unit,
    onShowPin: (Boolean) -> Unit, onShowLevel: (Boolean) -> Unit, onShowClearHistory: (Boolean) -> Unit
) = with(scope) {
    settingsHeader(R.string.settings_category_privacy)
    item {
        // SET_PIN is recorded as the pending action before the PIN dialog opens, so the action is
        // already in place when the dialog appears.
        SettingsRow(stringResource(R.string.settings_pin), stringResource(if (uiState.hasPin) R.string.settings_pin_set else R.string.settings_pin_none)) {
            onPendingAction(ProtectionAction.SET_PIN)
            onShowPin(true)
        }
    }
    item {
        // The stored level is clamped to the list's indices, e.g. 7 shows the last name and -1 the
        // first.
        SettingsRow(stringResource(R.string.settings_parental_level), stringResource(PARENTAL_LEVELS[uiState.parentalLevel.coerceIn(PARENTAL_LEVELS.indices)])) {
            // Any earlier pending level is cleared before the level dialog opens.
            onPendingProtectionLevel(null)
            onShowLevel(true)
        }
    }
    settingsRow(R.string.settings_clear_history, null) { onShowClearHistory(true) }
}

/** The parental levels' names, by level. */
internal val PARENTAL_LEVELS = listOf(
    R.string.settings_parental_level_off, R.string.settings_parental_level_lock_adult,
    R.string.settings_parental_level_lock_protected, R.string.settings_parental_level_hide_adult
)

internal fun settingsRecordingSection(
    scope: LazyListScope, uiState: SettingsUiState, viewModel: SettingsViewModel, onChooseRecordingFolder: () -> Unit,
    onShowPattern: (Boolean) -> Unit, onShowRetention: (Boolean) -> Unit, onShowConcurrency: (Boolean) -> Unit,
    onShowPadding: (Boolean) -> Unit, onShowBrowser: (Boolean) -> Unit
) = with(scope) {
    settingsHeader(R.string.settings_category_recording)
    item {
        // An empty folder shows the default string; a press launches the folder picker rather than
        // a dialog.
        SettingsRow(stringResource(R.string.settings_recording_folder), uiState.recordingFolder.ifEmpty { stringResource(R.string.settings_recording_folder_default) }, onChooseRecordingFolder)
    }
    settingsRow(R.string.settings_recording_pattern, uiState.recordingPattern) { onShowPattern(true) }
    // Wrapped in an item directly because retentionLabel is composable and cannot run while the
    // list is built.
    item { SettingsRow(stringResource(R.string.settings_recording_retention), retentionLabel(uiState.recordingRetention)) { onShowRetention(true) } }
    settingsRow(R.string.settings_recording_concurrency, uiState.recordingConcurrency.toString()) { onShowConcurrency(true) }
    // The padding value is shown with the minutes string.
    item { SettingsRow(stringResource(R.string.settings_recording_padding), stringResource(R.string.settings_minutes, uiState.recordingPadding)) { onShowPadding(true) } }
    // The value is the number of recordings currently in uiState.
    settingsRow(R.string.settings_recording_browser, uiState.recordings.size.toString()) { onShowBrowser(true) }
}

/**
 * Zero days shows the keep-forever string; any other value goes into the days string, e.g. 30
 * gives the days text with 30.
 */
@Composable
internal fun retentionLabel(days: Int) = if (days == 0) stringResource(R.string.settings_keep_forever) else stringResource(R.string.settings_days, days)

internal fun settingsAboutSection(
    scope: LazyListScope,
    uiState: SettingsUiState,
    context: Context,
    buildVerificationLabel: String,
    onOpenUri: (String) -> Unit,
    onCheckForUpdates: () -> Unit,
    onInstallUpdate: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onSetAutoCheckUpdates: (Boolean) -> Unit,
    onSetAutoDownloadUpdates: (Boolean) -> Unit,
    onRefreshUpdateDownloadState: () -> Unit,
    onViewCrashReport: () -> Unit,
    onShareCrashReport: () -> Unit,
    onDeleteCrashReport: () -> Unit
) = with(scope) {
    settingsHeader(R.string.settings_category_about)
    item {
        // Keyed on Unit, so it runs when this item enters composition; a lazy item that scrolls
        // out and back in runs it again.
        LaunchedEffect(Unit) { onRefreshUpdateDownloadState() }
        Text(buildVerificationLabel, color = AppColors.textSecondary)
    }
    item { SettingsUpdateUrlRow(uiState) }
    item {
        // Checked in order: a running check hides any error or result, then an error, then a
        // downloaded file, then an available update. E.g. an error while an update is downloaded
        // shows the error.
        val status = when {
            uiState.isCheckingUpdate -> stringResource(R.string.settings_update_checking)
            uiState.updateError != null -> uiState.updateError
            // The version name falls back to empty if a download path exists while latestUpdate is
            // null.
            uiState.downloadedUpdatePath != null -> stringResource(R.string.settings_update_downloaded, uiState.latestUpdate?.versionName.orEmpty())
            // The earlier branch tests already proved latestUpdate non-null here, so it is read
            // without a null check.
            uiState.latestUpdate != null -> stringResource(R.string.settings_update_available, uiState.latestUpdate.versionName)
            else -> stringResource(R.string.settings_update_none)
        }
        SettingsRow(stringResource(R.string.settings_update_check), status, onCheckForUpdates)
    }
    // Install or Download is offered only while an update is known, and a downloaded file turns
    // the offer into Install.
    if (uiState.latestUpdate != null) {
        item {
            if (uiState.downloadedUpdatePath != null) SettingsRow(stringResource(R.string.settings_update_install), null, onInstallUpdate)
            else SettingsRow(stringResource(R.string.settings_update_download), null, onDownloadUpdate)
        }
    }
    // Each press sends the opposite of the current value, so a toggle relies on uiState being up
    // to date.
    item { SettingsRow(stringResource(R.string.settings_update_auto_check), onOff(uiState.autoCheckAppUpdates)) { onSetAutoCheckUpdates(!uiState.autoCheckAppUpdates) } }
    item { SettingsRow(stringResource(R.string.settings_update_auto_download), onOff(uiState.autoDownloadAppUpdates)) { onSetAutoDownloadUpdates(!uiState.autoDownloadAppUpdates) } }
    item {
        val report = uiState.crashReport
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A held report is named by its file name.
            Text(
                if (report == null) stringResource(R.string.settings_crash_report_none) else stringResource(R.string.settings_crash_report_saved, report.file.name),
                color = AppColors.textSecondary
            )
            // The view, share and delete buttons appear only while a report is held.
            if (report != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onViewCrashReport) { Text(stringResource(R.string.settings_crash_report_view)) }
                    Button(onClick = onShareCrashReport) { Text(stringResource(R.string.settings_crash_report_share)) }
                    Button(onClick = onDeleteCrashReport) { Text(stringResource(R.string.settings_crash_report_delete)) }
                }
            }
        }
    }
}

/**
 * Turns a flag into the on or off string for the toggle rows.
 */
@Composable
internal fun onOff(on: Boolean) = stringResource(if (on) R.string.settings_on else R.string.settings_off)
