package com.bririro.app.ui.screens.provider

internal class KnownLocalM3uUrlsCollector(
    private val viewModel: ProviderSetupViewModel
) : kotlinx.coroutines.flow.FlowCollector<List<com.bririro.domain.model.Provider>> {
    override suspend fun emit(value: List<com.bririro.domain.model.Provider>) {
        // The whole set is replaced on each emission, duplicates collapse, and an empty list
        // clears it.
        viewModel._knownLocalM3uUrls.value = value.mapNotNull { provider ->
            provider.m3uUrl.takeIf { it.startsWith("file://") }
        }.toSet()
    }
}
