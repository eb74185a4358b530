/*
 * File-private counterpart that captures the view model, UI state, and tab, DNS and server URL
 * states. It exposes onSourceTypeSelected as a single (SourceType) -> Unit function value.
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class SourceTypeSelectedSecondHandler(
    private val viewModel: ProviderSetupViewModel,
    private val uiState: State<ProviderSetupState>,
    private val selectedTab: MutableState<Int>,
    private val dnsUrlMap: MutableState<Map<String, String>>,
    private val selectedDns: MutableState<String>,
    private val serverUrl: MutableState<String>
) : (SourceType) -> Unit {
    /**
     * All captured holders are forwarded unchanged on every call; only sourceType differs between
     * invocations.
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
