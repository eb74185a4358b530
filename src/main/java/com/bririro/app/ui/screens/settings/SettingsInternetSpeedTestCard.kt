/*
 * Draws the speed test card on the playback settings page. The URL and the running flag come from
 * uiState, while the label strings are built by the caller. The run, apply-to-Wi-Fi and
 * apply-to-Ethernet actions go straight to SettingsViewModel. A local flag opens a text dialog
 * that writes the new URL through viewModel.preferences, and the card shows it once uiState is
 * emitted again.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors

/** The internet speed test: its URL, a run button, the last result, the advice and where to apply it. */
@Composable
internal fun SettingsInternetSpeedTestCard(
    uiState: SettingsUiState,
    viewModel: SettingsViewModel,
    lastSpeedTestLabel: String,
    lastSpeedTestSummary: String,
    speedTestRecommendationLabel: String
) {
    // Kept local to this card, so an open URL dialog is not part of the screen's shared dialog
    // state.
    var editUrl by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.settings_speed_test), style = MaterialTheme.typography.titleSmall, color = AppColors.textPrimary)
        SettingsRow(stringResource(R.string.settings_speed_test_url), uiState.speedTestUrl.ifEmpty { stringResource(R.string.settings_not_set) }) { editUrl = true }
        // An error from the last run takes the summary's place, e.g. a failed run shows the error
        // text instead of the last Mbps value.
        Text("$lastSpeedTestLabel: ${uiState.speedTestError ?: lastSpeedTestSummary}", color = AppColors.textSecondary)
        // A lastSpeedTestMbps of 0 means there is no result yet, so the advice and the apply
        // buttons stay hidden until a run gives a positive speed.
        if (uiState.lastSpeedTestMbps > 0f) Text(speedTestRecommendationLabel, color = AppColors.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while a run is in progress, so a second run cannot start from here, and
            // disabled while no URL is set.
            Button(onClick = viewModel::runSpeedTest, enabled = !uiState.isSpeedTestRunning && uiState.speedTestUrl.isNotEmpty()) {
                Text(stringResource(if (uiState.isSpeedTestRunning) R.string.settings_speed_test_running else R.string.settings_speed_test_run))
            }
            if (uiState.lastSpeedTestMbps > 0f) {
                Surface(onClick = viewModel::applySpeedTestToWifi, content = speedTestApplyWifiContent)
                Surface(onClick = viewModel::applySpeedTestToEthernet, content = speedTestApplyEthernetContent)
            }
        }
        if (editUrl) {
            SettingsTextDialog(stringResource(R.string.settings_speed_test_url), uiState.speedTestUrl, onDismiss = { editUrl = false }) {
                // The value is handed to preferences as entered in the dialog.
                viewModel.preferences.setSpeedTestUrl(it)
                editUrl = false
            }
        }
    }
}
