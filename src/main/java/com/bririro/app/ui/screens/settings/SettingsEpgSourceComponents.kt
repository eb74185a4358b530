/*
 * Builds the EPG sources part of the settings list: a header, an empty-state line when nothing is
 * assigned, one row per assigned source and a final add row. Each row sends move and delete
 * requests to SettingsViewModel by the source id and keeps its own two-step delete confirmation.
 * The add row either collects a URL in a panel or opens the system document picker, then hands the
 * result to the view model. The list changes only when uiState.epgSources is emitted again.
 */
package com.bririro.app.ui.screens.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.data.local.dao.ProviderEpgSourceWithDetails

/** The active source's EPG sources in priority order, then the add buttons. */
internal fun epgSourcesSection(scope: LazyListScope, uiState: SettingsUiState, viewModel: SettingsViewModel) = with(scope) {
    settingsHeader(R.string.settings_category_epg_sources)
    // The empty text is added alongside the header and the add row, so the add buttons stay
    // reachable when no source is assigned.
    if (uiState.epgSources.isEmpty()) item { Text(stringResource(R.string.settings_epg_sources_empty), color = AppColors.textSecondary) }
    // Keying by epgSourceId keeps each row's remembered state, such as a pending delete
    // confirmation, with its source when moveEpgSource reorders the list. Ids must be unique
    // within the list, as lazy list keys must be.
    items(uiState.epgSources, key = { it.assignment.epgSourceId }) { EpgSourceRow(it, viewModel) }
    item { EpgSourceAddRow(uiState, viewModel) }
}

@Composable
private fun EpgSourceRow(row: ProviderEpgSourceWithDetails, viewModel: SettingsViewModel) {
    val id = row.assignment.epgSourceId
    // Per-row flag: false shows one delete button, and true swaps it for confirm and cancel.
    var confirming by remember { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(modifier = Modifier.weight(1f)) {
            // epgSource can be null in the joined row, and the name and URL then show as empty
            // text.
            Text(row.epgSource?.name.orEmpty(), color = AppColors.textPrimary)
            Text(row.epgSource?.url.orEmpty(), color = AppColors.textSecondary)
        }
        // The row does not check whether the source is already first or last; any bound is left to
        // moveEpgSource.
        TvClickableSurface(onClick = { viewModel.moveEpgSource(id, up = true) }) { Text(stringResource(R.string.settings_epg_source_up), Modifier.padding(12.dp, 6.dp)) }
        TvClickableSurface(onClick = { viewModel.moveEpgSource(id, up = false) }) { Text(stringResource(R.string.settings_epg_source_down), Modifier.padding(12.dp, 6.dp)) }
        if (confirming) {
            // Confirm resets the flag before deleting, so if the row stays it returns to the plain
            // delete button.
            TvClickableSurface(onClick = { confirming = false; viewModel.deleteEpgSource(id) }, content = epgSourceConfirmDeleteContent)
            TvClickableSurface(onClick = { confirming = false }, content = epgSourceCancelContent)
        } else {
            TvClickableSurface(onClick = { confirming = true }, content = epgSourceDeleteContent)
        }
    }
}

/** Add Source opens a URL panel; Browse picks an XMLTV file. */
@Composable
private fun EpgSourceAddRow(uiState: SettingsUiState, viewModel: SettingsViewModel) {
    var showPanel by remember { mutableStateOf(false) }
    // The draft is remembered outside the panel, so dismissing keeps the typed text for the next
    // opening; only a submit clears it.
    var draft by remember { mutableStateOf("") }
    // OpenDocument gives null when the user backs out, and nothing is added then; a chosen file's
    // content URI is passed on as a string.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { viewModel.addEpgSourceFile(it.toString()) } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TvClickableSurface(onClick = { showPanel = true }, content = epgSourceAddSourceContent)
            // The MIME filter accepts any type, so the file type is not checked at this point.
            TvClickableSurface(onClick = { picker.launch(arrayOf("*/*")) }, content = epgSourceBrowseContent)
        }
        // An error from either add path stays under the buttons until the view model clears
        // epgSourceError.
        uiState.epgSourceError?.let { Text(it, color = AppColors.textSecondary) }
    }
    if (showPanel) {
        SettingsPanel(stringResource(R.string.settings_epg_source_add), { showPanel = false }, stringResource(R.string.settings_add), {
            // Blank input is dropped, but the draft is cleared and the panel closes either way;
            // the URL is passed as typed, without trimming.
            if (draft.isNotBlank()) viewModel.addEpgSource(draft)
            draft = ""
            showPanel = false
        }) { SettingsTextField(draft, { draft = it }, stringResource(R.string.settings_epg_source_url)) }
    }
}
