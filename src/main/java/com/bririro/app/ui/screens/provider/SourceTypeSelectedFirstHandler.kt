/*
 * Holds the setup view model, the UI state, and the tab, DNS and server URL states. This lets the
 * shared onSourceTypeSelected logic be passed as a single (SourceType) -> Unit callback.
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SourceTypeSelectedFirstHandler(
    private val viewModel: ProviderSetupViewModel,
    private val uiState: State<ProviderSetupState>,
    private val selectedTab: MutableState<Int>,
    private val dnsUrlMap: MutableState<Map<String, String>>,
    private val selectedDns: MutableState<String>,
    private val serverUrl: MutableState<String>
) : (SourceType) -> Unit {
    /**
     * Each call passes the same captured state holders by name, together with the source type just
     * selected.
     */
    override fun invoke(sourceType: SourceType) {
        onSourceTypeSelected(
            viewModel = viewModel,
            uiState = uiState,
            selectedTab = selectedTab,
            dnsUrlMap = dnsUrlMap,
            selectedDns = selectedDns,
            serverUrl = serverUrl,
            sourceType = sourceType
        )
    }
}
