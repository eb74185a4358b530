/*
 * Renders the scrolling body of the settings screen and picks which group of rows to show from the
 * category index held in the shared dialog state. Each branch passes the LazyColumn's list scope
 * to a section builder, along with the UI state, the view model, pre-computed labels and callbacks
 * from the caller. The sections do not keep dialog visibility themselves. They get small lambdas
 * that write flags or pending values back into dialogState, so dialog state lives in one object
 * outside the list. User scrolling is turned off while a sync is in progress.
 */
package com.bririro.app.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririro.domain.model.Provider

/**
 * Does no formatting or state derivation of its own. Labels come ready-made from screenLabels.
 * Navigation, backup, Drive, crash-report and link callbacks pass through unchanged, and the about
 * section is the only one where view-model methods are bound to named callbacks here.
 */
@Composable
internal fun SettingsContentPane(
    uiState: SettingsUiState,
    viewModel: SettingsViewModel,
    context: Context,
    screenLabels: SettingsScreenLabels,
    dialogState: SettingsScreenDialogState,
    providerState: SettingsProviderSectionState,
    onAddProvider: () -> Unit,
    onEditProvider: (Provider) -> Unit,
    onNavigateToParentalControl: (Long) -> Unit,
    onNavigateToPlugins: () -> Unit,
    onChooseRecordingFolder: () -> Unit,
    onCreateBackup: () -> Unit,
    onShareBackup: () -> Unit,
    onViewCrashReport: () -> Unit,
    onShareCrashReport: () -> Unit,
    onDeleteCrashReport: () -> Unit,
    onRestoreBackup: () -> Unit,
    onDriveSignIn: () -> Unit,
    onDriveSignOut: () -> Unit,
    onDrivePush: () -> Unit,
    onDrivePull: () -> Unit,
    onOpenUri: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The 76dp top padding leaves room above the first row, and imePadding keeps focused rows
    // clear of the on-screen keyboard. Items are 10dp apart. When uiState.isSyncing is true,
    // userScrollEnabled is false, which blocks user scroll gestures but still lets code scroll the
    // list.
    LazyColumn(
        modifier = modifier
            .fillMaxHeight()
            .imePadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 76.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        userScrollEnabled = !uiState.isSyncing
    ) {
        // Only indices 0 to 7 are handled. Any other value matches no branch, so the list renders
        // empty without an error.
        when (dialogState.selectedCategory) {
            // The positional this is the LazyListScope receiver of the LazyColumn content lambda,
            // which lets the section add its own items to this list.
            0 -> providerSection(
                this,
                uiState,
                onAddProvider,
                onEditProvider,
                onNavigateToParentalControl,
                viewModel,
                providerState,
                onNavigateToPlugins
            )

            // All arguments are positional, so their order must match the parameter order of
            // settingsPlaybackSection exactly. The run of labels lines up with the run of setters
            // that follows, so inserting or removing one entry shifts every later one. Each setter
            // assigns the received value straight into the matching dialogState flag.
            1 -> settingsPlaybackSection(
                this,
                uiState,
                viewModel,
                screenLabels.timeshiftDepthLabel,
                screenLabels.decoderModeLabel,
                screenLabels.audioOutputPreferenceLabel,
                screenLabels.surfaceModeLabel,
                screenLabels.vodHttpProtocolLabel,
                screenLabels.playbackSpeedLabel,
                screenLabels.defaultStopTimerLabel,
                screenLabels.defaultIdleTimerLabel,
                screenLabels.audioVideoOffsetLabel,
                screenLabels.controlsTimeoutLabel,
                screenLabels.liveOverlayTimeoutLabel,
                screenLabels.noticeTimeoutLabel,
                screenLabels.diagnosticsTimeoutLabel,
                screenLabels.preferredAudioLanguageLabel,
                screenLabels.subtitleSizeLabel,
                screenLabels.subtitleTextColorLabel,
                screenLabels.subtitleBackgroundLabel,
                screenLabels.wifiQualityLabel,
                screenLabels.ethernetQualityLabel,
                screenLabels.lastSpeedTestLabel,
                screenLabels.lastSpeedTestSummary,
                screenLabels.speedTestRecommendationLabel,
                { dialogState.showTimeshiftDepthDialog = it },
                { dialogState.showDecoderModeDialog = it },
                { dialogState.showAudioOutputPreferenceDialog = it },
                { dialogState.showSurfaceModeDialog = it },
                { dialogState.showVodHttpProtocolDialog = it },
                { dialogState.showPlaybackSpeedDialog = it },
                { dialogState.showDefaultStopTimerDialog = it },
                { dialogState.showDefaultIdleTimerDialog = it },
                { dialogState.showAudioVideoOffsetDialog = it },
                { dialogState.showControlsTimeoutDialog = it },
                { dialogState.showLiveOverlayTimeoutDialog = it },
                { dialogState.showNoticeTimeoutDialog = it },
                { dialogState.showDiagnosticsTimeoutDialog = it },
                { dialogState.showAudioLanguageDialog = it },
                { dialogState.showSubtitleSizeDialog = it },
                { dialogState.showSubtitleTextColorDialog = it },
                { dialogState.showSubtitleBackgroundDialog = it },
                { dialogState.showWifiQualityDialog = it },
                { dialogState.showEthernetQualityDialog = it }
            )

            // Unlike the other setters, the categorySortDialogType lambda stores the value it
            // receives as a type rather than a show flag. This is also the only section besides
            // about that gets the Context.
            2 -> settingsBrowsingSection(
                this,
                uiState,
                viewModel,
                context,
                screenLabels.guideDefaultCategoryLabel,
                screenLabels.timeFormatLabel,
                screenLabels.appLanguageLabel,
                { dialogState.showLiveTvModeDialog = it },
                { dialogState.showLiveTvFiltersDialog = it },
                { dialogState.showLiveTvQuickFilterVisibilityDialog = it },
                { dialogState.showLiveChannelNumberingDialog = it },
                { dialogState.showLiveChannelGroupingDialog = it },
                { dialogState.showGroupedChannelLabelDialog = it },
                { dialogState.showLiveVariantPreferenceDialog = it },
                { dialogState.showGuideDefaultCategoryDialog = it },
                { dialogState.showTimeFormatDialog = it },
                { dialogState.showVodViewModeDialog = it },
                { dialogState.categorySortDialogType = it },
                { dialogState.showLanguageDialog = it }
            )

            // The first two setters store pending values in dialogState next to the PIN, level and
            // clear-history flags, so those values remain available after the section call
            // returns.
            3 -> settingsPrivacySection(
                this,
                uiState,
                viewModel,
                { dialogState.pendingProtectionLevel = it },
                { dialogState.pendingAction = it },
                { dialogState.showPinDialog = it },
                { dialogState.showLevelDialog = it },
                { dialogState.showClearHistoryDialog = it }
            )

            // The folder choice is delegated to the caller's onChooseRecordingFolder. The
            // remaining lambdas only toggle recording dialog flags.
            4 -> settingsRecordingSection(
                this,
                uiState,
                viewModel,
                onChooseRecordingFolder,
                { dialogState.showRecordingPatternDialog = it },
                { dialogState.showRecordingRetentionDialog = it },
                { dialogState.showRecordingConcurrencyDialog = it },
                { dialogState.showRecordingPaddingDialog = it },
                { dialogState.showRecordingBrowserDialog = it }
            )

            // This is the only category that adds two sections to the same list. The call order
            // sets the display order, so local backup rows appear above Drive rows.
            5 -> {
                settingsBackupSection(
                    this,
                    onCreateBackup,
                    onShareBackup,
                    onRestoreBackup
                )
                // Only this section receives uiState, which gives it what it needs to reflect the
                // current Drive state, while the local backup section gets only actions.
                settingsDriveBackupSection(
                    this,
                    uiState,
                    onDriveSignIn,
                    onDriveSignOut,
                    onDrivePush,
                    onDrivePull
                )
            }

            // Takes only the scope, state and view model, with no labels or dialog setters.
            6 -> epgSourcesSection(
                this,
                uiState,
                viewModel
            )

            // Named arguments are used here, so reordering them is harmless, unlike the positional
            // calls above. The update callbacks are method references on the view model, not
            // callbacks supplied by the caller.
            7 -> settingsAboutSection(
                scope = this,
                uiState = uiState,
                context = context,
                buildVerificationLabel = screenLabels.buildVerificationLabel,
                onOpenUri = onOpenUri,
                onCheckForUpdates = viewModel::checkForAppUpdates,
                onInstallUpdate = viewModel::installDownloadedUpdate,
                onDownloadUpdate = viewModel::downloadLatestUpdate,
                onSetAutoCheckUpdates = viewModel::setAutoCheckAppUpdates,
                onSetAutoDownloadUpdates = viewModel::setAutoDownloadAppUpdates,
                onRefreshUpdateDownloadState = viewModel::refreshDownloadState,
                onViewCrashReport = onViewCrashReport,
                onShareCrashReport = onShareCrashReport,
                onDeleteCrashReport = onDeleteCrashReport
            )
        }
    }
}
