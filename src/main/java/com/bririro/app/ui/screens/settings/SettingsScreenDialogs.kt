/*
 * Renders every modal dialog and overlay of the settings screen from one composable, driven by two
 * inputs: uiState, which it only reads, and dialogState, whose visibility flags and pending values
 * it reads and writes. Each dialog is composed only while its dialogState flag is true or its
 * uiState field is non-null. Choosing an option calls the matching SettingsViewModel setter first
 * and then clears the flag, while dismissing only clears it. Preference, protection, recording and
 * provider dialogs are delegated to helper composables, which get each flag paired with a lambda
 * that writes back into dialogState. The checks are independent ifs, so if several flags are true
 * at once, several dialogs are composed together.
 */
package com.bririro.app.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.surfaceElevated
import com.bririro.app.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * The caller creates dialogState and passes it in, so it outlives any single call here. Opening a
 * dialog elsewhere on the screen means setting a field on that same object.
 */
@Composable
internal fun SettingsScreenDialogs(
    uiState: SettingsUiState,
    viewModel: SettingsViewModel,
    context: Context,
    scope: CoroutineScope,
    dialogState: SettingsScreenDialogState
) {
    // This runs unconditionally, before any of the conditional blocks, so the remembered state is
    // set up on every composition whichever dialogs are open. It is derived from dialogState and
    // is used only by the provider management dialogs at the end.
    val providerSectionState = rememberSettingsProviderSectionState(dialogState)

    // Composed whether or not a sync is running. The overlay gets isSyncing together with the
    // provider name and progress and handles the idle case from those values.
    SyncingOverlay(
        uiState.isSyncing,
        uiState.syncingProviderName,
        uiState.syncProgress
    )

    // Seven single-choice dialogs follow the same pattern. currentValue marks the stored choice,
    // and onSelect persists the picked value through the view model before setting the flag to
    // false, so the dialog closes only after the setter has been called. Dismissing leaves the
    // setting unchanged.
    if (dialogState.showLiveTvModeDialog) {
        LiveTvChannelModeDialog(
            currentValue = uiState.liveTvChannelMode,
            onDismiss = { dialogState.showLiveTvModeDialog = false },
            onSelect = {
                viewModel.setLiveTvChannelMode(it)
                dialogState.showLiveTvModeDialog = false
            }
        )
    }

    if (dialogState.showLiveTvQuickFilterVisibilityDialog) {
        LiveTvQuickFilterVisibilityDialog(
            currentValue = uiState.liveTvQuickFilterVisibilityMode,
            onDismiss = { dialogState.showLiveTvQuickFilterVisibilityDialog = false },
            onSelect = {
                viewModel.setLiveTvQuickFilterVisibilityMode(it)
                dialogState.showLiveTvQuickFilterVisibilityDialog = false
            }
        )
    }

    // Numbering, grouping and grouped-label modes are three separate settings, each with its own
    // flag, uiState field and view model setter.
    if (dialogState.showLiveChannelNumberingDialog) {
        LiveChannelNumberingModeDialog(
            currentValue = uiState.liveChannelNumberingMode,
            onDismiss = { dialogState.showLiveChannelNumberingDialog = false },
            onSelect = {
                viewModel.setLiveChannelNumberingMode(it)
                dialogState.showLiveChannelNumberingDialog = false
            }
        )
    }

    if (dialogState.showLiveChannelGroupingDialog) {
        LiveChannelGroupingModeDialog(
            currentValue = uiState.liveChannelGroupingMode,
            onDismiss = { dialogState.showLiveChannelGroupingDialog = false },
            onSelect = {
                viewModel.setLiveChannelGroupingMode(it)
                dialogState.showLiveChannelGroupingDialog = false
            }
        )
    }

    if (dialogState.showGroupedChannelLabelDialog) {
        GroupedChannelLabelModeDialog(
            currentValue = uiState.groupedChannelLabelMode,
            onDismiss = { dialogState.showGroupedChannelLabelDialog = false },
            onSelect = {
                viewModel.setGroupedChannelLabelMode(it)
                dialogState.showGroupedChannelLabelDialog = false
            }
        )
    }

    // Same pattern for the variant preference: the chosen value goes to
    // setLiveVariantPreferenceMode and the flag is then set to false.
    if (dialogState.showLiveVariantPreferenceDialog) {
        LiveVariantPreferenceModeDialog(
            currentValue = uiState.liveVariantPreferenceMode,
            onDismiss = { dialogState.showLiveVariantPreferenceDialog = false },
            onSelect = {
                viewModel.setLiveVariantPreferenceMode(it)
                dialogState.showLiveVariantPreferenceDialog = false
            }
        )
    }

    // This is the last single-choice dialog handled here. Every other preference dialog goes
    // through SettingsPreferenceDialogs below.
    if (dialogState.showVodViewModeDialog) {
        VodViewModeDialog(
            currentValue = uiState.vodViewMode,
            onDismiss = { dialogState.showVodViewModeDialog = false },
            onSelect = {
                viewModel.setVodViewMode(it)
                dialogState.showVodViewModeDialog = false
            }
        )
    }

    // The helper gets each flag as a plain value plus a setter lambda, so it can open and close
    // its dialogs without owning any state. categorySortDialogType is passed the same way, but as
    // a value of its own type instead of a Boolean, and whatever the helper passes to its setter
    // is stored back unchanged.
    SettingsPreferenceDialogs(
        uiState = uiState,
        viewModel = viewModel,
        context = context,
        showGuideDefaultCategoryDialog = dialogState.showGuideDefaultCategoryDialog,
        onGuideDefaultCategoryDialogChange = { dialogState.showGuideDefaultCategoryDialog = it },
        showPlaybackSpeedDialog = dialogState.showPlaybackSpeedDialog,
        onPlaybackSpeedDialogChange = { dialogState.showPlaybackSpeedDialog = it },
        showTimeFormatDialog = dialogState.showTimeFormatDialog,
        onTimeFormatDialogChange = { dialogState.showTimeFormatDialog = it },
        showAudioVideoOffsetDialog = dialogState.showAudioVideoOffsetDialog,
        onAudioVideoOffsetDialogChange = { dialogState.showAudioVideoOffsetDialog = it },
        showDecoderModeDialog = dialogState.showDecoderModeDialog,
        onDecoderModeDialogChange = { dialogState.showDecoderModeDialog = it },
        showAudioOutputPreferenceDialog = dialogState.showAudioOutputPreferenceDialog,
        onAudioOutputPreferenceDialogChange = { dialogState.showAudioOutputPreferenceDialog = it },
        showSurfaceModeDialog = dialogState.showSurfaceModeDialog,
        onSurfaceModeDialogChange = { dialogState.showSurfaceModeDialog = it },
        showVodHttpProtocolDialog = dialogState.showVodHttpProtocolDialog,
        onVodHttpProtocolDialogChange = { dialogState.showVodHttpProtocolDialog = it },
        showTimeshiftDepthDialog = dialogState.showTimeshiftDepthDialog,
        onTimeshiftDepthDialogChange = { dialogState.showTimeshiftDepthDialog = it },
        showDefaultStopTimerDialog = dialogState.showDefaultStopTimerDialog,
        onDefaultStopTimerDialogChange = { dialogState.showDefaultStopTimerDialog = it },
        showDefaultIdleTimerDialog = dialogState.showDefaultIdleTimerDialog,
        onDefaultIdleTimerDialogChange = { dialogState.showDefaultIdleTimerDialog = it },
        showControlsTimeoutDialog = dialogState.showControlsTimeoutDialog,
        onControlsTimeoutDialogChange = { dialogState.showControlsTimeoutDialog = it },
        showLiveOverlayTimeoutDialog = dialogState.showLiveOverlayTimeoutDialog,
        onLiveOverlayTimeoutDialogChange = { dialogState.showLiveOverlayTimeoutDialog = it },
        showNoticeTimeoutDialog = dialogState.showNoticeTimeoutDialog,
        onNoticeTimeoutDialogChange = { dialogState.showNoticeTimeoutDialog = it },
        showDiagnosticsTimeoutDialog = dialogState.showDiagnosticsTimeoutDialog,
        onDiagnosticsTimeoutDialogChange = { dialogState.showDiagnosticsTimeoutDialog = it },
        showLiveTvFiltersDialog = dialogState.showLiveTvFiltersDialog,
        onLiveTvFiltersDialogChange = { dialogState.showLiveTvFiltersDialog = it },
        showAudioLanguageDialog = dialogState.showAudioLanguageDialog,
        onAudioLanguageDialogChange = { dialogState.showAudioLanguageDialog = it },
        showSubtitleSizeDialog = dialogState.showSubtitleSizeDialog,
        onSubtitleSizeDialogChange = { dialogState.showSubtitleSizeDialog = it },
        showSubtitleTextColorDialog = dialogState.showSubtitleTextColorDialog,
        onSubtitleTextColorDialogChange = { dialogState.showSubtitleTextColorDialog = it },
        showSubtitleBackgroundDialog = dialogState.showSubtitleBackgroundDialog,
        onSubtitleBackgroundDialogChange = { dialogState.showSubtitleBackgroundDialog = it },
        showWifiQualityDialog = dialogState.showWifiQualityDialog,
        onWifiQualityDialogChange = { dialogState.showWifiQualityDialog = it },
        showEthernetQualityDialog = dialogState.showEthernetQualityDialog,
        onEthernetQualityDialogChange = { dialogState.showEthernetQualityDialog = it },
        showLanguageDialog = dialogState.showLanguageDialog,
        onLanguageDialogChange = { dialogState.showLanguageDialog = it },
        categorySortDialogType = dialogState.categorySortDialogType,
        onCategorySortDialogTypeChange = { dialogState.categorySortDialogType = it }
    )

    // Besides the flags, the protection dialogs get the coroutine scope and context along with
    // pinError, pendingAction and pendingProtectionLevel. Those three are kept in dialogState, so
    // they last as long as that object and are not reset between recompositions while a PIN flow
    // is in progress.
    SettingsProtectionDialogs(
        uiState = uiState,
        viewModel = viewModel,
        context = context,
        scope = scope,
        showPinDialog = dialogState.showPinDialog,
        onPinDialogChange = { dialogState.showPinDialog = it },
        showLevelDialog = dialogState.showLevelDialog,
        onLevelDialogChange = { dialogState.showLevelDialog = it },
        pinError = dialogState.pinError,
        onPinErrorChange = { dialogState.pinError = it },
        pendingAction = dialogState.pendingAction,
        onPendingActionChange = { dialogState.pendingAction = it },
        pendingProtectionLevel = dialogState.pendingProtectionLevel,
        onPendingProtectionLevelChange = { dialogState.pendingProtectionLevel = it }
    )

    // The recording dialogs get only uiState, the view model and their four flag pairs, with no
    // context or scope.
    SettingsRecordingDialogs(
        uiState = uiState,
        viewModel = viewModel,
        showRecordingPatternDialog = dialogState.showRecordingPatternDialog,
        onRecordingPatternDialogChange = { dialogState.showRecordingPatternDialog = it },
        showRecordingRetentionDialog = dialogState.showRecordingRetentionDialog,
        onRecordingRetentionDialogChange = { dialogState.showRecordingRetentionDialog = it },
        showRecordingConcurrencyDialog = dialogState.showRecordingConcurrencyDialog,
        onRecordingConcurrencyDialogChange = { dialogState.showRecordingConcurrencyDialog = it },
        showRecordingPaddingDialog = dialogState.showRecordingPaddingDialog,
        onRecordingPaddingDialogChange = { dialogState.showRecordingPaddingDialog = it }
    )

    // The import preview needs both a loaded preview and a pending backup URI. If either is null,
    // nothing is shown. For example, a preview present with pendingBackupUri null renders no
    // dialog.
    uiState.backupPreview?.let { preview ->
        if (uiState.pendingBackupUri != null) {
            // There is no dialogState flag for this dialog: whether it shows depends only on
            // uiState. Every callback goes straight to the view model, including the per-category
            // import toggles and the conflict strategy, so the dialog reflects changes only after
            // uiState updates. isImporting lets the dialog show an import that is still running.
            BackupImportPreviewDialog(
                preview = preview,
                plan = uiState.backupImportPlan,
                onDismiss = viewModel::dismissBackupPreview,
                onConflictStrategyChange = viewModel::setBackupConflictStrategy,
                onImportPreferencesChange = viewModel::setImportPreferences,
                onImportProvidersChange = viewModel::setImportProviders,
                onImportSavedLibraryChange = viewModel::setImportSavedLibrary,
                onImportPlaybackHistoryChange = viewModel::setImportPlaybackHistory,
                onImportMultiViewPresetsChange = viewModel::setImportMultiViewPresets,
                onImportRecordingSchedulesChange = viewModel::setImportRecordingSchedules,
                isImporting = uiState.isImportingBackup,
                onConfirm = viewModel::confirmBackupImport
            )
        }
    }

    // Confirmation before clearing history: the confirm button calls clearHistory and then hides
    // the dialog. Both the cancel button and an outside dismiss only set the flag to false, so
    // nothing is cleared.
    if (dialogState.showClearHistoryDialog) {
        AlertDialog(
            onDismissRequest = { dialogState.showClearHistoryDialog = false },
            title = ComposableSingletonsSettingsScreenDialogsKt.clearHistoryTitleContent,
            text = ComposableSingletonsSettingsScreenDialogsKt.clearHistoryBodyContent,
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.clearHistory()
                        dialogState.showClearHistoryDialog = false
                    }
                ) { ComposableSingletonsSettingsScreenDialogsKt.clearHistoryConfirmContent(this) }
            },
            dismissButton = {
                TextButton(onClick = { dialogState.showClearHistoryDialog = false }, content = ComposableSingletonsSettingsScreenDialogsKt.clearHistoryCancelContent)
            },
            containerColor = surfaceElevated,
            titleContentColor = onSurface,
            textContentColor = textSecondary
        )
    }

    // Shown whenever uiState holds a crash report, with no local flag, so it stays open until the
    // view model changes viewedCrashReport. Close and outside dismiss both call
    // dismissCrashReport, while the dismiss-slot button calls deleteCrashReport. The report text
    // is capped at 420 dp high and scrolls vertically, so a long report stays inside the dialog
    // instead of stretching it.
    uiState.viewedCrashReport?.let { crashReport ->
        AlertDialog(
            onDismissRequest = viewModel::dismissCrashReport,
            title = ComposableSingletonsSettingsScreenDialogsKt.crashReportTitleContent,
            text = {
                Text(
                    text = crashReport.content,
                    color = onSurface,
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState())
                )
            },
            confirmButton = {
                TextButton(onClick = viewModel::dismissCrashReport, content = ComposableSingletonsSettingsScreenDialogsKt.crashReportCloseContent)
            },
            dismissButton = {
                TextButton(onClick = viewModel::deleteCrashReport, content = ComposableSingletonsSettingsScreenDialogsKt.crashReportDeleteContent)
            },
            containerColor = surfaceElevated,
            titleContentColor = onSurface,
            textContentColor = textSecondary
        )
    }

    // The provider management dialogs take the remembered providerSectionState from the top of
    // this function instead of separate flags, and they are composed last.
    SettingsProviderManagementDialogs(
        uiState = uiState,
        viewModel = viewModel,
        providerSectionState = providerSectionState
    )
}
