/*
 * Draws the settings screen's overlay layer inside a BoxScope: a snackbar host, the recording
 * browser dialog and the other settings dialogs. The recording dialog's visibility and its
 * selected recording id are read from the shared SettingsScreenDialogState. Its callbacks write
 * changes back into that same holder.
 */
package com.bririro.app.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririro.app.MainActivity
import kotlinx.coroutines.CoroutineScope

@Composable
fun BoxScope.SettingsScreenOverlays(
    snackbarHostState: SnackbarHostState,
    uiState: SettingsUiState,
    viewModel: SettingsViewModel,
    context: Context,
    scope: CoroutineScope,
    dialogState: SettingsScreenDialogState,
    activity: MainActivity?,
    currentRoute: String,
    modifier: Modifier = Modifier,
) {
    // Only the snackbar host uses the caller's modifier. It is aligned to the bottom center with
    // 16dp of bottom padding, and align needs the BoxScope receiver.
    SnackbarHost(
        hostState = snackbarHostState,
        modifier = modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp),
    )

    // The dialog reports selection and show or hide changes through these lambdas, which assign
    // them straight into the dialogState fields.
    SettingsRecordingBrowserDialog(
        show = dialogState.showRecordingBrowserDialog,
        uiState = uiState,
        selectedRecordingId = dialogState.selectedRecordingId,
        onSelectRecordingId = { dialogState.selectedRecordingId = it },
        onShowChange = { dialogState.showRecordingBrowserDialog = it },
        activity = activity,
        currentRoute = currentRoute,
        viewModel = viewModel,
    )

    SettingsScreenDialogs(
        uiState = uiState,
        viewModel = viewModel,
        context = context,
        scope = scope,
        dialogState = dialogState,
    )
}
