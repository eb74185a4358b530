/*
 * Adds the backup settings rows to the caller's LazyListScope and draws the restore preview
 * dialog. The section functions only emit headers and rows and pass clicks to the caller's
 * callbacks. The dialog reads a BackupPreview for counts and a BackupImportPlan for the current
 * choices, and reports each change through a callback. The caller owns and updates the plan, and
 * the dialog redraws from what it passes back.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.data.backup.BackupConflictStrategy
import com.bririro.data.backup.BackupImportPlan
import com.bririro.data.backup.BackupPreview
import java.text.DateFormat
import java.util.Date

/** Local backup: create one through the document picker, share the last one, restore one. */
internal fun settingsBackupSection(scope: LazyListScope, onCreateBackup: () -> Unit, onShareBackup: () -> Unit, onRestoreBackup: () -> Unit) = with(scope) {
    // These rows show no value text, only a label that triggers its action.
    settingsHeader(R.string.settings_category_backup)
    settingsRow(R.string.settings_backup_create, null, onCreateBackup)
    settingsRow(R.string.settings_backup_share, null, onShareBackup)
    settingsRow(R.string.settings_backup_restore, null, onRestoreBackup)
}

/** Drive backup: the account state (the stand-in is always signed out) and its actions. */
internal fun settingsDriveBackupSection(
    scope: LazyListScope, uiState: SettingsUiState, onDriveSignIn: () -> Unit, onDriveSignOut: () -> Unit,
    onDrivePush: () -> Unit, onDrivePull: () -> Unit
) = with(scope) {
    // A pending backup message is shown above the Drive header, and only when one exists.
    uiState.backupMessage?.let { message -> item { Text(message, color = AppColors.textSecondary) } }
    settingsHeader(R.string.settings_drive)
    // A single row switches between sign-out and sign-in depending on isDriveSignedIn.
    if (uiState.isDriveSignedIn) settingsRow(R.string.settings_drive_sign_out, null, onDriveSignOut)
    else settingsRow(R.string.settings_drive_sign_in, null, onDriveSignIn)
    // Read-only status row: its click does nothing.
    item { SettingsRow(stringResource(R.string.settings_drive_account), stringResource(if (uiState.isDriveSignedIn) R.string.settings_drive_signed_in else R.string.settings_drive_signed_out)) {} }
    settingsRow(R.string.settings_drive_push, null, onDrivePush)
    settingsRow(R.string.settings_drive_pull, null, onDrivePull)
}

/** What the chosen backup holds, how conflicts go and which parts to restore. */
@Composable
internal fun BackupImportPreviewDialog(
    preview: BackupPreview, plan: BackupImportPlan, onDismiss: () -> Unit, onConflictStrategyChange: (BackupConflictStrategy) -> Unit,
    onImportPreferencesChange: (Boolean) -> Unit, onImportProvidersChange: (Boolean) -> Unit, onImportSavedLibraryChange: (Boolean) -> Unit,
    onImportPlaybackHistoryChange: (Boolean) -> Unit, onImportMultiViewPresetsChange: (Boolean) -> Unit,
    onImportRecordingSchedulesChange: (Boolean) -> Unit, isImporting: Boolean, onConfirm: () -> Unit
) {
    // Confirm is ignored while an import runs, but dismissal still works.
    SettingsPanel(stringResource(R.string.settings_backup_restore), onDismiss, stringResource(R.string.settings_backup_restore_confirm), { if (!isImporting) onConfirm() }) {
        // createdAt is read as epoch milliseconds and formatted in the device's default locale and
        // time zone.
        Text(stringResource(R.string.settings_backup_created_at, DateFormat.getDateTimeInstance().format(Date(preview.createdAt))), color = AppColors.textSecondary)
        // The conflict row flips between the two strategies on each click and shows the current
        // one.
        val replace = plan.conflictStrategy == BackupConflictStrategy.REPLACE_EXISTING
        SettingsRow(stringResource(R.string.settings_backup_conflict), stringResource(if (replace) R.string.settings_backup_conflict_replace else R.string.settings_backup_conflict_keep)) {
            onConflictStrategyChange(if (replace) BackupConflictStrategy.KEEP_EXISTING else BackupConflictStrategy.REPLACE_EXISTING)
        }
        // Each part row shows its label with the preview's item count, for example "Providers
        // (3)". A click sends the opposite of the current choice.
        @Composable
        fun part(label: Int, count: Int, on: Boolean, onChange: (Boolean) -> Unit) =
            SettingsRow("${stringResource(label)} ($count)", onOff(on)) { onChange(!on) }
        part(R.string.settings_backup_part_preferences, preview.preferences, plan.importPreferences, onImportPreferencesChange)
        part(R.string.settings_backup_part_providers, preview.providers, plan.importProviders, onImportProvidersChange)
        part(R.string.settings_backup_part_library, preview.savedLibrary, plan.importSavedLibrary, onImportSavedLibraryChange)
        part(R.string.settings_backup_part_history, preview.playbackHistory, plan.importPlaybackHistory, onImportPlaybackHistoryChange)
        part(R.string.settings_backup_part_multi_view, preview.multiViewPresets, plan.importMultiViewPresets, onImportMultiViewPresetsChange)
        part(R.string.settings_backup_part_recordings, preview.recordingSchedules, plan.importRecordingSchedules, onImportRecordingSchedulesChange)
    }
}
