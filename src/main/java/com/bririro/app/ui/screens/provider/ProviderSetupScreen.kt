/*
 * Compose TV form for adding or editing a provider source of one of four kinds: Xtream, Stalker,
 * M3U URL or M3U file. Typed text lives in remembered MutableStates, while the view model's
 * `uiState` holds the source kind, sync modes, loading, error and saved flags. Kind changes go
 * through one handler built once from those states. Effects load the DNS list, import an
 * externally opened playlist, fill the form for editing, and call `onSaved` once `isSaved` turns
 * true. The save button chooses the view model's save method from `state.sourceType`, not from the
 * selected tab.
 */
package com.bririro.app.ui.screens.provider

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.SelectionChip
import com.bririro.app.ui.components.SelectionChipRow
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.theme.errorColor
import com.bririro.app.ui.theme.onBackground
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.ProviderXtreamLiveSyncMode
import kotlinx.coroutines.launch

@Composable
fun ProviderSetupScreen(
    onSaved: () -> Unit,
    importUri: String? = null,
    providerId: Long? = null,
    viewModel: ProviderSetupViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object, not just its current value, is passed to the remembered handler. That way
    // the handler, built once, reads the `isLoading` value current when it is called.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val state = uiState.value
    // Holds an ordinal that is read back through `SourceType.entries`, so the enum order and this
    // index must stay in step.
    val selectedTab = remember { mutableStateOf(SourceType.XTREAM.ordinal) }
    // Empty until `loadDnsList` returns; while empty, XtreamFields shows no DNS chips.
    val dnsUrlMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // An empty string means no named DNS entry is chosen, which shows as the custom chip.
    val selectedDns = remember { mutableStateOf("") }
    val serverUrl = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val m3uUrl = remember { mutableStateOf("") }
    val portalUrl = remember { mutableStateOf("") }
    val macAddress = remember { mutableStateOf("") }
    // Null hides the import error text.
    val fileImportError = remember { mutableStateOf<String?>(null) }
    // Built once with `remember`, so it must read state through the State holders it was given.
    val onSourceType = remember { SourceTypeSelectedFirstHandler(viewModel, uiState, selectedTab, dnsUrlMap, selectedDns, serverUrl) }
    // A cancelled picker gives a null uri, which is ignored. The import runs in the composition's
    // scope and is cancelled if the screen leaves.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importM3uUri(context, viewModel, uri, m3uUrl, name, fileImportError) }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        dnsUrlMap.value = viewModel.loadDnsList()
    }
    // A playlist file opened from outside the app is imported as if picked here.
    LaunchedEffect(importUri) {
        if (importUri == null) return@LaunchedEffect
        // The file tab is selected before importing so the result is shown in the file section.
        onSourceType(SourceType.M3U_FILE)
        importM3uUri(context, viewModel, Uri.parse(importUri), m3uUrl, name, fileImportError)
    }
    // Edit: the saved source's kind and fields fill the form.
    LaunchedEffect(providerId) {
        // Nothing happens when there is no `providerId` or no such row. `loadForEdit` also marks
        // the row so saving updates it.
        val saved = providerId?.let { viewModel.loadForEdit(it) } ?: return@LaunchedEffect
        name.value = saved.name
        when (saved.type) {
            ProviderType.XTREAM_CODES -> {
                serverUrl.value = saved.serverUrl
                username.value = saved.username.orEmpty()
                password.value = saved.password
                // The fields are set before switching kind so the Xtream branch sees a non-blank
                // server and does not replace it with a DNS URL.
                onSourceType(SourceType.XTREAM)
            }
            ProviderType.STALKER_PORTAL -> {
                portalUrl.value = saved.serverUrl
                macAddress.value = saved.stalkerMacAddress.orEmpty()
                onSourceType(SourceType.STALKER)
            }
            ProviderType.M3U -> {
                m3uUrl.value = saved.m3uUrl
                onSourceType(if (saved.m3uUrl.startsWith("file://")) SourceType.M3U_FILE else SourceType.M3U_URL)
            }
        }
        // Must run after `onSourceType`, because choosing a kind resets the EPG mode to its
        // default; the other way round would lose the saved mode.
        viewModel.updateEpgSyncMode(saved.epgSyncMode)
        viewModel.updateXtreamLiveSyncMode(saved.xtreamLiveSyncMode)
    }
    // Keyed on `isSaved`, so `onSaved` fires once when the flag flips to true.
    LaunchedEffect(state.isSaved) {
        if (state.isSaved) onSaved()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.canvas)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The form is capped at 640dp wide and centred inside the scrolling outer column.
        Column(modifier = Modifier.widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.headlineMedium, color = onBackground)
            SelectionChipRow(
                title = stringResource(R.string.setup_source_type_title),
                chips = listOf(
                    SelectionChip(SourceType.XTREAM.name, stringResource(R.string.setup_source_xtream)),
                    SelectionChip(SourceType.STALKER.name, stringResource(R.string.setup_source_stalker)),
                    SelectionChip(SourceType.M3U_URL.name, stringResource(R.string.setup_source_m3u_url)),
                    SelectionChip(SourceType.M3U_FILE.name, stringResource(R.string.setup_source_m3u_file))
                ),
                selectedKey = SourceType.entries[selectedTab.value].name,
                onChipSelected = { key -> onSourceType(SourceType.valueOf(key)) },
                contentPadding = PaddingValues(0.dp)
            )
            ProviderTextField(name.value, { name.value = it }, stringResource(R.string.setup_name))
            when (SourceType.entries[selectedTab.value]) {
                SourceType.XTREAM -> XtreamFields(viewModel, state, dnsUrlMap, selectedDns, serverUrl, username, password)
                SourceType.STALKER -> {
                    ProviderTextField(portalUrl.value, { portalUrl.value = it }, stringResource(R.string.setup_portal_url), keyboardType = KeyboardType.Uri)
                    ProviderTextField(macAddress.value, { macAddress.value = it }, stringResource(R.string.setup_mac_address))
                }
                SourceType.M3U_URL -> ProviderTextField(m3uUrl.value, { m3uUrl.value = it }, stringResource(R.string.setup_m3u_url), keyboardType = KeyboardType.Uri)
                SourceType.M3U_FILE -> {
                    Button(onClick = { importLauncher.launch(arrayOf("*/*")) }) { Text(stringResource(R.string.setup_import_file)) }
                    if (m3uUrl.value.startsWith("file://")) {
                        // Shows just the file name, taken after the last '/' of the stored URL.
                        Text(stringResource(R.string.setup_imported_file, m3uUrl.value.substringAfterLast('/')), color = onSurfaceDim)
                    }
                    fileImportError.value?.let { Text(it, color = errorColor) }
                }
            }
            SelectionChipRow(
                title = stringResource(R.string.setup_epg_sync_title),
                chips = ProviderEpgSyncMode.entries.map { SelectionChip(it.name, stringResource(epgSyncModeLabel(it))) },
                selectedKey = state.epgSyncMode.name,
                onChipSelected = { key -> EpgSyncModePrimaryUpdater(viewModel)(ProviderEpgSyncMode.valueOf(key)) },
                contentPadding = PaddingValues(0.dp)
            )
            state.error?.let { Text(it, color = errorColor) }
            // Both M3U tabs reach `saveM3u` with `m3uUrl`. The button is disabled while saving,
            // and the view model also ignores a repeated save.
            Button(
                onClick = {
                    when (state.sourceType) {
                        ProviderSetupViewModel.SetupSourceType.XTREAM ->
                            viewModel.saveXtream(name.value, serverUrl.value, username.value, password.value)
                        ProviderSetupViewModel.SetupSourceType.STALKER ->
                            viewModel.saveStalker(name.value, portalUrl.value, macAddress.value)
                        ProviderSetupViewModel.SetupSourceType.M3U -> viewModel.saveM3u(name.value, m3uUrl.value)
                    }
                },
                enabled = !state.isLoading
            ) {
                Text(stringResource(if (state.isLoading) R.string.setup_saving else R.string.setup_save))
            }
        }
    }
}

/**
 * Xtream-only inputs: optional named servers, the server URL, credentials and the live sync mode.
 */
@Composable
private fun XtreamFields(
    viewModel: ProviderSetupViewModel,
    state: ProviderSetupState,
    dnsUrlMap: MutableState<Map<String, String>>,
    selectedDns: MutableState<String>,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>
) {
    val custom = stringResource(R.string.setup_dns_custom)
    // The DNS row appears only when the list loaded entries. A custom chip is appended after the
    // named ones.
    if (dnsUrlMap.value.isNotEmpty()) {
        SelectionChipRow(
            title = stringResource(R.string.setup_dns_title),
            chips = dnsUrlMap.value.keys.map { SelectionChip(it, it) } + SelectionChip(DNS_CUSTOM_KEY, custom),
            selectedKey = selectedDns.value.ifEmpty { DNS_CUSTOM_KEY },
            onChipSelected = { key ->
                selectedDns.value = if (key == DNS_CUSTOM_KEY) "" else key
                serverUrl.value = dnsUrlMap.value[key].orEmpty()
            },
            contentPadding = PaddingValues(0.dp)
        )
    }
    ProviderTextField(
        serverUrl.value,
        { serverUrl.value = it; selectedDns.value = "" },
        stringResource(R.string.setup_server_url),
        keyboardType = KeyboardType.Uri
    )
    ProviderTextField(username.value, { username.value = it }, stringResource(R.string.setup_username))
    ProviderTextField(password.value, { password.value = it }, stringResource(R.string.setup_password), isPassword = true)
    // Live sync mode is offered only in the Xtream section.
    SelectionChipRow(
        title = stringResource(R.string.setup_live_sync_title),
        chips = ProviderXtreamLiveSyncMode.entries.map { SelectionChip(it.name, stringResource(liveSyncModeLabel(it))) },
        selectedKey = state.xtreamLiveSyncMode.name,
        onChipSelected = { key -> XtreamLiveSyncModePrimaryUpdater(viewModel)(ProviderXtreamLiveSyncMode.valueOf(key)) },
        contentPadding = PaddingValues(0.dp)
    )
}

/**
 * An exhaustive `when`, so a new ProviderEpgSyncMode value will not compile until it gets a label.
 */
private fun epgSyncModeLabel(mode: ProviderEpgSyncMode): Int = when (mode) {
    ProviderEpgSyncMode.UPFRONT -> R.string.setup_epg_sync_upfront
    ProviderEpgSyncMode.BACKGROUND -> R.string.setup_epg_sync_background
    ProviderEpgSyncMode.SKIP -> R.string.setup_epg_sync_skip
}

/**
 * An exhaustive `when` over the Xtream live sync modes, mapped to label resources.
 */
private fun liveSyncModeLabel(mode: ProviderXtreamLiveSyncMode): Int = when (mode) {
    ProviderXtreamLiveSyncMode.AUTO -> R.string.setup_live_sync_auto
    ProviderXtreamLiveSyncMode.BULK -> R.string.setup_live_sync_bulk
    ProviderXtreamLiveSyncMode.CATEGORY_BY_CATEGORY -> R.string.setup_live_sync_by_category
}

/**
 * Chip key for a hand-typed server; an empty `selectedDns` selects it.
 */
private const val DNS_CUSTOM_KEY = "custom"

/** Moves the form to the chosen source kind; a choice made while saving is ignored. */
internal fun onSourceTypeSelected(
    viewModel: ProviderSetupViewModel,
    uiState: androidx.compose.runtime.State<ProviderSetupState>,
    selectedTab: MutableState<Int>,
    dnsUrlMap: MutableState<Map<String, String>>,
    selectedDns: MutableState<String>,
    serverUrl: MutableState<String>,
    sourceType: SourceType
) {
    // While a save runs, the form cannot switch away from the kind being checked.
    if (uiState.value.isLoading) return
    selectedTab.value = sourceType.ordinal
    when (sourceType) {
        SourceType.XTREAM -> {
            viewModel.selectSourceType(ProviderSetupViewModel.SetupSourceType.XTREAM)
            // Keeps a typed server; an empty one takes the chosen DNS entry's URL.
            if (serverUrl.value.isBlank()) dnsUrlMap.value[selectedDns.value]?.let { serverUrl.value = it }
        }
        SourceType.STALKER -> viewModel.selectSourceType(ProviderSetupViewModel.SetupSourceType.STALKER)
        SourceType.M3U_URL -> {
            viewModel.selectSourceType(ProviderSetupViewModel.SetupSourceType.M3U)
            // `m3uTab` 0 marks URL input and 1 marks file input; both use SetupSourceType.M3U.
            viewModel.updateM3uTab(0)
        }
        SourceType.M3U_FILE -> {
            viewModel.selectSourceType(ProviderSetupViewModel.SetupSourceType.M3U)
            viewModel.updateM3uTab(1)
        }
    }
}
