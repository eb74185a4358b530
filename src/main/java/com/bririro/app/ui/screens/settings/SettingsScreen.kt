/*
 * Assembles the settings screen. SettingsScreen collects the view model's state, holds the dialog
 * and provider-section state, and registers the system pickers for the recording folder and
 * backups. It lays out a fixed category rail beside SettingsContentPane, with overlays for dialogs
 * and snackbars drawn on top. The selected rail index lives in dialogState and is passed on to the
 * pane and the overlays. settingsScreenLabels turns the raw state into display strings on each
 * recomposition, and two small helpers format playback speed and language codes.
 */
package com.bririro.app.ui.screens.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.LaunchedEffect
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.MainActivity
import com.bririro.app.R
import com.bririro.app.navigation.Routes
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.Provider
import java.util.Locale

/** The row values the content pane shows, read from the settings. */
class SettingsScreenLabels(
    val timeshiftDepthLabel: String, val decoderModeLabel: String, val audioOutputPreferenceLabel: String,
    val surfaceModeLabel: String, val vodHttpProtocolLabel: String, val playbackSpeedLabel: String,
    val defaultStopTimerLabel: String, val defaultIdleTimerLabel: String, val audioVideoOffsetLabel: String,
    val controlsTimeoutLabel: String, val liveOverlayTimeoutLabel: String, val noticeTimeoutLabel: String,
    val diagnosticsTimeoutLabel: String, val preferredAudioLanguageLabel: String, val subtitleSizeLabel: String,
    val subtitleTextColorLabel: String, val subtitleBackgroundLabel: String, val wifiQualityLabel: String,
    val ethernetQualityLabel: String, val lastSpeedTestLabel: String, val lastSpeedTestSummary: String,
    val speedTestRecommendationLabel: String, val guideDefaultCategoryLabel: String, val timeFormatLabel: String,
    val appLanguageLabel: String, val buildVerificationLabel: String
)

/** Settings: a rail of eight categories and the selected category's rows, with their dialogs. */
@Composable
fun SettingsScreen(
    onAddProvider: () -> Unit,
    onEditProvider: (Provider) -> Unit,
    onNavigateToParentalControl: (Long) -> Unit,
    onNavigateToPlugins: () -> Unit,
    restoreUri: String? = null,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    /**
     * Collection follows the lifecycle: updates pause while the screen is stopped, and the latest
     * state shows on return.
     */
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val dialogState = rememberSettingsScreenDialogState()
    /**
     * providerState is created from dialogState, so the provider section and the overlays work
     * with the same dialog state instance.
     */
    val providerState = rememberSettingsProviderSectionState(dialogState)
    /**
     * Runs on first composition and again whenever restoreUri changes; a non-null value starts a
     * backup preview as if the user had picked that file, and null does nothing.
     */
    LaunchedEffect(restoreUri) { restoreUri?.let { viewModel.previewBackup(Uri.parse(it)) } }
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        // Recordings are written there later, after a restart too: the grant is kept.
        uri?.let {
            context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The folder preference is saved only after the grant has been taken, and it stores
            // the tree URI as a string.
            viewModel.preferences.setRecordingFolder(it.toString())
        }
    }
    /**
     * The document is created as JSON; a null URI, from backing out, does nothing.
     */
    val backupCreator = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let(viewModel::createBackup)
    }
    /**
     * A picked file goes to previewBackup, not to a direct restore, so restoring always passes
     * through the preview.
     */
    val backupOpener = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::previewBackup)
    }
    /**
     * Only the index of an entry is stored in dialogState.selectedCategory, e.g. choosing EPG
     * sources stores 6. The pane receives that same state, so changing this order changes which
     * index each section is opened by.
     */
    val categories = listOf(
        R.string.settings_category_sources, R.string.settings_category_playback, R.string.settings_category_live_tv,
        R.string.settings_category_privacy, R.string.settings_category_recording, R.string.settings_category_backup,
        R.string.settings_category_epg_sources, R.string.settings_category_about
    )
    Box(modifier = Modifier.fillMaxSize().background(AppColors.canvas)) {
        Row(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.width(240.dp).fillMaxHeight().padding(start = 24.dp, top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(stringResource(R.string.nav_settings), style = MaterialTheme.typography.headlineMedium, color = AppColors.textPrimary)
                categories.forEachIndexed { index, label ->
                    val selected = dialogState.selectedCategory == index
                    Surface(
                        onClick = { dialogState.selectedCategory = index },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = if (selected) AppColors.surfaceEmphasis else AppColors.surface,
                            focusedContainerColor = AppColors.surfaceAccent
                        )
                    ) {
                        Text(stringResource(label), modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = AppColors.textPrimary)
                    }
                }
            }
            SettingsContentPane(
                uiState = uiState,
                viewModel = viewModel,
                context = context,
                screenLabels = settingsScreenLabels(uiState),
                dialogState = dialogState,
                providerState = providerState,
                onAddProvider = onAddProvider,
                onEditProvider = onEditProvider,
                onNavigateToParentalControl = onNavigateToParentalControl,
                onNavigateToPlugins = onNavigateToPlugins,
                onChooseRecordingFolder = { folderPicker.launch(null) },
                onCreateBackup = { backupCreator.launch("bririro-backup.json") },
                onShareBackup = {
                    uiState.lastBackupUri?.let { uri ->
                        val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
                        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    } ?: viewModel.showBackupMessage(R.string.settings_backup_share_none)
                },
                onViewCrashReport = viewModel::viewCrashReport,
                onShareCrashReport = {
                    uiState.crashReport?.let { report ->
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report.content)
                        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                },
                onDeleteCrashReport = viewModel::deleteCrashReport,
                onRestoreBackup = { backupOpener.launch(arrayOf("application/json", "*/*")) },
                onDriveSignIn = { viewModel.showBackupMessage(R.string.settings_drive_unavailable) },
                onDriveSignOut = { viewModel.showBackupMessage(R.string.settings_drive_unavailable) },
                onDrivePush = { viewModel.showBackupMessage(R.string.settings_drive_unavailable) },
                onDrivePull = { viewModel.showBackupMessage(R.string.settings_drive_unavailable) },
                onOpenUri = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                modifier = Modifier.weight(1f)
            )
        }
        // Drawn after the Row inside the Box, so dialogs and snackbars appear above both the rail
        // and the pane.
        SettingsScreenOverlays(
            snackbarHostState = snackbarHostState,
            uiState = uiState,
            viewModel = viewModel,
            context = context,
            scope = scope,
            dialogState = dialogState,
            activity = LocalActivity.current as? MainActivity,
            currentRoute = Routes.SETTINGS
        )
    }
}

/**
 * Composable because most labels come from string resources; it runs on every recomposition of the
 * screen. recommended is worked out once from the last speed test result and appears only in the
 * recommendation string.
 */
@Composable
private fun settingsScreenLabels(state: SettingsUiState): SettingsScreenLabels {
    val recommended = recommendedQuality(state.lastSpeedTestMbps)
    return SettingsScreenLabels(
        timeshiftDepthLabel = minutesLabel(state.timeshiftDepth),
        decoderModeLabel = prettify(state.decoderMode.name),
        audioOutputPreferenceLabel = prettify(state.audioOutputPreference.name),
        surfaceModeLabel = prettify(state.surfaceMode.name),
        vodHttpProtocolLabel = prettify(state.vodHttpProtocolMode.name),
        playbackSpeedLabel = speedLabel(state.playbackSpeed),
        defaultStopTimerLabel = minutesLabel(state.defaultStopTimer),
        defaultIdleTimerLabel = minutesLabel(state.defaultIdleTimer),
        audioVideoOffsetLabel = stringResource(R.string.settings_milliseconds, state.audioVideoOffset),
        controlsTimeoutLabel = secondsLabel(state.controlsTimeout),
        liveOverlayTimeoutLabel = secondsLabel(state.liveOverlayTimeout),
        noticeTimeoutLabel = secondsLabel(state.noticeTimeout),
        diagnosticsTimeoutLabel = secondsLabel(state.diagnosticsTimeout),
        preferredAudioLanguageLabel = languageLabel(state.preferredAudioLanguage),
        subtitleSizeLabel = choiceLabel(state.subtitleSize),
        subtitleTextColorLabel = choiceLabel(state.subtitleTextColor),
        subtitleBackgroundLabel = choiceLabel(state.subtitleBackground),
        wifiQualityLabel = choiceLabel(state.wifiQuality),
        ethernetQualityLabel = choiceLabel(state.ethernetQuality),
        lastSpeedTestLabel = stringResource(R.string.settings_speed_test_last),
        lastSpeedTestSummary = if (state.lastSpeedTestMbps > 0f) stringResource(R.string.settings_speed_test_result, state.lastSpeedTestMbps)
        else stringResource(R.string.settings_speed_test_none),
        speedTestRecommendationLabel = stringResource(R.string.settings_speed_test_recommendation, prettify(recommended)),
        guideDefaultCategoryLabel = state.guideDefaultCategory.ifEmpty { stringResource(R.string.settings_auto) },
        timeFormatLabel = choiceLabel(state.timeFormat),
        appLanguageLabel = languageLabel(state.appLanguage),
        buildVerificationLabel = stringResource(R.string.settings_version, state.appVersion)
    )
}

/**
 * Uses Float's own text form, e.g. 1.5f gives "1.5x" and 1.0f gives "1.0x".
 */
internal fun speedLabel(speed: Float): String = "${speed}x"

/**
 * An empty code shows the automatic string. Otherwise the language tag's name is given in English
 * whatever the app locale, e.g. "fr-CA" gives French, with the region dropped.
 */
@Composable
internal fun languageLabel(code: String): String =
    if (code.isEmpty()) stringResource(R.string.settings_auto) else Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH)
